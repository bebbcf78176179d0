/**
 * Scratch copy of one bag slot.
 */
final class SlotTemp {
	/**
	 * One field per SlotBuffer per-slot array, with the socket rows held as three-entry arrays.
	 */
	short itemId;
	short amount;
	boolean equipped;
	boolean identified;
	short grade;
	short statA, statB, statC, statD;
	byte socketCounter;
	byte socketCount;
	byte[] sockets = new byte[3];
	byte[] socketValues = new byte[3];
	byte[] socketOrder = new byte[3];
	String name;
}
