/**
 * Main-quest interaction targets.
 */
final class QuestState {
	int[] targetKinds = new int[4];
	int[] targetDone = new int[3];
	int count;
	int active;
}
