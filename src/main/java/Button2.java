/**
 * Saved monster record of mobinfo.sav.
 */
final class Button2 {
	int kind;
	int state;
	int level;
	/**
	 * The home position is stored apart from the current x, y.
	 */
	int homeX, homeY;
	int x, y;
	int direction;
	int moveTicks;
	int savedParam;
}
