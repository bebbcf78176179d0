/**
 * World-map cursor cell and the quick-bar animation state.
 */
final class MapCursor {
	/**
	 * Grid cell of the world-map cursor.
	 */
	int col, row;
	int state;
}
