/**
 * Shop row.
 */
final class UnitTarget {
	int itemId;
	int price;
	boolean available;
}
