/**
 * Live entry counts of the tables and pools.
 */
final class Counts {
	int monsterCount;
	int effectCount;
	int eventCount;
	int itemCount;
	int savedCount;
	int recordSize;
}
