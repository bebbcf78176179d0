/**
 * "New" badges.
 */
final class NewFlags {
	int inventoryNew;
	int socketNew;
}
