/**
 * Trainer row: a skill rank on offer with its required level and gold cost.
 */
final class TrainEntry {
	short id;
	short rank;
	short requiredLevel;
	int costGold;

	/**
	 * The argument is not read; all four fields go to 0.
	 */
	final void reset(int unused) {
		id = 0;
		rank = 0;
		requiredLevel = 0;
		costGold = 0;
	}
}
