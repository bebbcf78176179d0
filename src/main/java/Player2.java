/**
 * The hero record; one is also kept per save slot.
 */
final class Player2 {
	int posX, posY;
	int spawnX, spawnY;
	int state;
	int direction;
	int angle;
	int animFrame;
	int targetFrame;
	int subFrame;
	int action;
	int phaseCount;
	int actionVariant;
	int timer;
	short walkSpeed;
	int heroType;
	int difficulty;
	int hp, mp, maxHp, maxMp;
	/* derived by BattleLogic.refreshStats */
	int attack, defense;
	int shownHp, shownMp;
	int level;
	int exp, expToNext, totalExp;
	int gold;
	int freePoints;
	int statA, statB, statC, statD;
	int skillPoints;
	int itemEffect;
	int invincibleTimer;
	short[] skillCooldowns = new short[12];
	short mapId, previousMap;
	/**
	 * Allocated by the constructor with one entry per event index.
	 */
	boolean[] visited;
	int[] questFlags = new int[20];
	boolean[] discovered = new boolean[8];
	short[] quests = new short[10];
	int[] questTypes = new int[10];
	int questCount;
	/**
	 * Three parallel arrays of 20, read together at one index: item id, count and quest.
	 */
	short[] questItemIds = new short[20];
	short[] questItemCounts = new short[20];
	short[] questItemQuest = new short[20];
	int questItemCount;
	int[] killCounts = new int[10];
	short tier;
	QuickSlot[] quickSlots = new QuickSlot[8];
	/**
	 * Two trees of 18 skills each.
	 */
	Skill[][] skills = new Skill[2][18];
	SlotBuffer[] bags = new SlotBuffer[7];
	int bagCount;
	EquipSlot[] equipSlots = new EquipSlot[6];
	NewFlags newFlags = new NewFlags();
	SkillQuest skill = new SkillQuest();
	QuestState quest = new QuestState();

	/**
	 * Sizes visited to one flag per event, then fills every quick slot, skill, bag and equip slot
	 * so none of those elements is null.
	 */
	Player2(int eventCount) {
		visited = new boolean[eventCount];
		for (int i = 0; i < 8; i++)
			quickSlots[i] = new QuickSlot();
		for (int t = 0; t < 2; t++)
			for (int i = 0; i < 18; i++) {
				skills[t][i] = new Skill();
				// Numbers skills across both trees as t*18+i, so tree 1 place 0 gets 18 and the
				// ids run 0 to 35.
				skills[t][i].id = (short) (t * 18 + i);
			}
		for (int i = 0; i < 7; i++)
			bags[i] = new SlotBuffer();
		for (int i = 0; i < 6; i++)
			equipSlots[i] = new EquipSlot();
	}
}
