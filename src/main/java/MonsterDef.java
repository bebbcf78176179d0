/**
 * Per-kind monster definition.
 */
final class MonsterDef {
	int attackType;
	String name;
	int maxHp;
	int speed;
	int expReward;
	int goldReward;
	int dropCount;
	/**
	 * Empty until filled, so it is never null.
	 */
	short[] drops = new short[0];
	int cooldown;
	int level;
}
