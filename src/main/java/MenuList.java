/**
 * System-page lists A and B.
 */
final class MenuList {
	int active;
	int cursor, top, bottom, scroll;
	int pressed;
}
