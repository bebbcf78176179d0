/**
 * Shot effect of a shooting monster.
 */
final class Spark {
	int type;
	int x, y;
	/**
	 * The shot is gone once life reaches 0.
	 */
	int life;
}
