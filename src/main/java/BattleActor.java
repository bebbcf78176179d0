/**
 * Menu, shop and trainer list buffers, plus the map change target and small timers.
 */
final class BattleActor {
	int listCount;
	ListEntry[] slots = new ListEntry[30];
	UnitTarget[] shopEntries = new UnitTarget[30];
	TrainEntry[] trainEntries = new TrainEntry[60];
	int trainCount;
	int[] addedPoints = new int[5];
	byte[] inputBuffer = new byte[11];
	int steering;
	short nextMap;
	int comboTimer;
	int mode;
	short forcedGrade;
	int gradeRange;

	BattleActor() {
		for (int i = 0; i < 30; i++) {
			slots[i] = new ListEntry();
			shopEntries[i] = new UnitTarget();
		}
		for (int i = 0; i < 60; i++)
			trainEntries[i] = new TrainEntry();
	}
}
