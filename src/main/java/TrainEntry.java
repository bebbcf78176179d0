/**
 * Trainer row: a skill rank on offer with its required level and gold cost.
 */
final class TrainEntry {
	short id;
	short slot;
	short rank;
	int costGold;

	final void reset(int unused) {
		id = 0;
		slot = 0;
		rank = 0;
		costGold = 0;
	}
}
