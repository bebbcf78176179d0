/**
 * Hit-effect slot.
 */
final class HitMark {
	/**
	 * Fresh slots start inactive, unflipped, with every counter and position zero.
	 */
	boolean active;
	int anim;
	int frameCount;
	int x, y;
	boolean flipped;
	int baseAnim;
	int trailAnim;
}
