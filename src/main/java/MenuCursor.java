/**
 * Cursor of every in-game menu screen.
 */
final class MenuCursor {
	short state;
	int itemIndex, slotIndex, subIndex, columnIndex;
	int pageIndex;
	int groupIndex;
	int actionMode;
	int frame, frameCount;
	int scrollOffset;
	int frameTimer;
	int sourceBag;
	int cooldown;
	int pendingType;
	short selectFlag;
}
