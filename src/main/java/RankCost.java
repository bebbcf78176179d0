/**
 * Trainer gold cost per required level.
 */
final class RankCost {
	short level;
	int gold;
}
