/**
 * Cast, status, cooldown and summon state.
 */
final class BattleState {
	/**
	 * newGame builds a fresh instance, so every timer, value and flag starts at zero or false for
	 * a new hero.
	 */
	int[] buffs = new int[6];
	int expBonus;
	int goldBonus;
	boolean silenced;
	int poisonTimer, poisonValue;
	int curseTimer, curseValue;
	int slowTimer, slowValue;
	int hasteTimer, hasteValue;
	int shieldTimer, shieldValue;
	int stunTimer, stunValue;
	/**
	 * Five-entry arrays, each index naming one status across all three.
	 */
	int[] statusIds = new int[5];
	int[] statusValues = new int[5];
	int[] statusStates = new int[5];
	int powerTimer;
	int power;
	int timer;
	int skill6Bonus;
	int quickSlot;
	boolean locked;
	int[] cooldowns = new int[8];
	int[] cooldownFlash = new int[8];
	int markedCount;
	int[] markers = new int[10];
}
