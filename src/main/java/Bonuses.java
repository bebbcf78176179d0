/**
 * Passive bonuses from the worn equipment, filled by BattleLogic.refreshStats.
 */
final class Bonuses {
	/**
	 * Recomputed by refreshStats, so none of these fields is written to the hero save.
	 */
	int attackBonus;
	int healBonus;
	int skillBonus;
	int cooldownReduction;
	boolean noCooldown;
}
