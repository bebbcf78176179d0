/**
 * Skill rank and quick-slot binding.
 */
final class Skill {
	int rank;
	int equipSlot;
	short id;
	int useCount;
}
