/**
 * Quick-bar binding.
 */
final class QuickSlot {
	/**
	 * Byte-sized, so its values must fit -128 to 127.
	 */
	byte source;
	short page;
	short slot;
	short itemId;
	int used;
}
