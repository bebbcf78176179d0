/**
 * Cursor of the game-over menu.
 */
final class ScreenCursor {
	int index, subIndex, mode;
}
