/**
 * Skill-use quest counter.
 */
final class SkillQuest {
	int required;
	int used;
	int quest;
}
