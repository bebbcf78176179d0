/**
 * Path-finding results: tile index per node, the next node last.
 */
final class PathTable {
	/**
	 * Forty path slots; a monster's pathId picks one, and lengths gives how many of its nodes are
	 * used.
	 */
	short[][] nodes = new short[40][];
	int[] lengths = new int[40];
	boolean[] active = new boolean[40];
	short[] playerNodes;
	int playerLength;
}
