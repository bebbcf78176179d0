/**
 * Live entry counts of the tables and pools.
 */
final class Counts {
	int monsterCount;
	int objectCount;
	/**
	 * Also passed to every new Player2 that MainCanvas builds.
	 */
	int eventCount;
	int itemCount;
	int savedCount;
	int recordSize;
}
