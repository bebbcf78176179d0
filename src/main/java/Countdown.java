/**
 * Boss special-attack timer.
 */
final class Countdown {
	int ticks;
}
