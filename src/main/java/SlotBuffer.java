/**
 * One bag of 24 slots.
 */
final class SlotBuffer {
	/**
	 * All per-slot arrays share one index from 0 to 23, and slot i is read across every array.
	 */
	short[] itemIds = new short[24];
	short[] counts = new short[24];
	boolean[] equipped = new boolean[24];
	byte[] socketCount = new byte[24];
	byte[] socketCounter = new byte[24];
	byte[][] sockets = new byte[24][3];
	byte[][] socketValues = new byte[24][3];
	byte[][] socketOrder = new byte[24][3];
	short[] grade = new short[24];
	short[] statA = new short[24];
	short[] statB = new short[24];
	short[] statC = new short[24];
	short[] statD = new short[24];
	boolean[] identified = new boolean[24];
	String[] names = new String[24];
	int count;
	boolean sorted;

	/**
	 * Sets every slot's fields to zero, false or null, then clears count and sorted, leaving an
	 * empty bag.
	 */
	final void reset(int unused) {
		for (int i = 0; i < 24; i++) {
			// The chained assignment narrows 0 to short once and stores it in all seven arrays.
			itemIds[i] = counts[i] = grade[i] = statA[i] = statB[i] = statC[i] = statD[i] = 0;
			equipped[i] = identified[i] = false;
			socketCount[i] = socketCounter[i] = 0;
			for (int k = 0; k < 3; k++)
				sockets[i][k] = socketValues[i][k] = socketOrder[i][k] = 0;
			names[i] = null;
		}
		count = 0;
		sorted = false;
	}
}
