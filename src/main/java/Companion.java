/**
 * The second character of the events.
 */
final class Companion {
	int x, y;
	int state;
	int angle;
	int frame;
	int frameCount;
	short pathId;
}
