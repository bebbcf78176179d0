/**
 * Camera and current map: tiles (0x80 solid), size and the point the camera follows.
 */
final class MapState {
	int posX, posY;
	int destX, destY;
	short id;
	int targetIndex = -1;
	int regenTimer;
	boolean eventEntry;
	int columns;
	int rows;
	/**
	 * Starts empty, not null, until a map's tiles are set.
	 */
	short[] tiles = new short[0];
	int pixelWidth, pixelHeight;
	byte focusIndex = -1;
}
