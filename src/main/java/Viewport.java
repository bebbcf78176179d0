/**
 * Plain record of two corner points, size, deltas and flags, all as shorts.
 */
final class Viewport {
	short x1, y1;
	short x2, y2;
	short width, height;
	short dx, dy;
	short flags;
}
