/**
 * Trainer gold cost per required level.
 */
final class RankCost {
	short rank;
	int value;
}
