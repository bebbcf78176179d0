/**
 * Equipment candidate row.
 */
final class ListEntry {
	short itemId;
	short page;
	short slot;
	int flag;

	/**
	 * Zeroes all four fields so the row can be reused; the argument is ignored.
	 */
	final void reset(int unused) {
		itemId = 0;
		page = 0;
		slot = 0;
		flag = 0;
	}
}
