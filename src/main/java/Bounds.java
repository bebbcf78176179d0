/**
 * Plain record of four int edges and an int tag.
 */
final class Bounds {
	int left;
	int top;
	int right;
	int bottom;
	int tag;
}
