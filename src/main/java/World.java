/**
 * Holds map geometry, counters, resources, a name buffer and pools of 30 units, 30 buildings and
 * 60 effects.
 */
final class World {
	short mapCol, mapRow;
	short cellWidth, cellHeight;
	short offsetX, offsetY;
	
	int turn;
	int phase;
	int frame;
	int tick;
	int seed;
	int count;
	int index;
	
	int slots[] = new int[5];
	int gold;
	int wood;
	int stone;
	int food;
	int score;
	int wave;
	int lives;
	int kills;
	int deaths;
	int elapsed;
	
	byte nameBuffer[] = new byte[20];
	String title;
	
	Unit units[] = new Unit[30];
	Building buildings[] = new Building[30];
	Effect effects[] = new Effect[60];
	
	boolean dirty;

	public World() {
		// Every pool slot gets a fresh object, so indexing these arrays never yields null; loop
		// bounds must match the array sizes.
		for (int idx = 0; idx < 30; idx++) {
			units[idx] = new Unit();
			buildings[idx] = new Building();
		}
		for (int idx = 0; idx < 60; idx++) {
			effects[idx] = new Effect();
		}
	}
}
