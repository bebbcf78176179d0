import javax.microedition.lcdui.Image;

/**
 * One animation sheet. The holder stays for the whole game; Core.loadSprite fills it and
 * Core.releaseSprite empties it again. Each row (an action) has its own number of columns; every
 * column is shown for the same number of ticks. The frame is drawn with its origin (the feet of
 * a character) at the point the caller gives.
 */
final class SpriteSet {
	int loaded;
	Image image;
	int originX, originY;
	int duration = 1;
	/**
	 * Empty until loaded, so every row reports one column.
	 */
	byte[] columns = new byte[0];
	/* frames of another size: row, column (-1 all), width, height, origin x, origin y */
	int[][] frames = new int[0][];

	/* Number of columns of a row; a row the sheet doesn't list has one. */
	final int columnsOf(int row) {
		// Entries of 0 or less also give 1: with columns {4, 0}, row 0 has 4, rows 1 and 9 have 1.
		return row >= 0 && row < columns.length && columns[row] > 0 ? columns[row] : 1;
	}
}
