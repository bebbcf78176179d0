/**
 * Mutable game state: counters, map size and scroll as shorts, eight message slots, pause and
 * dirty flags.
 */
final class GameState {
	int tick;
	int score;
	int timer;
	
	short mapWidth, mapHeight;
	short scrollX, scrollY;
	
	String messages[] = new String[8];
	boolean paused;
	boolean dirty;
}
