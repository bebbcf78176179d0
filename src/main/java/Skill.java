/**
 * Skill rank and quick-slot binding.
 */
final class Skill {
	int rank;
	int quickSlot;
	short id;
	int useCount;
}
