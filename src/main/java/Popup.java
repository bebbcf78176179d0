/**
 * Damage popup.
 */
final class Popup {
	int timer;
	int x, y;
	int value;
}
