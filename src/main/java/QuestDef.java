/**
 * Quest definition plus its live stage.
 */
final class QuestDef {
	int stage;
	int type;
	int kind;
	short id;
	int targetId;
	short[] targets = new short[1];
	int rewardCount;
	int[] rewardItems = new int[0];
	String[] name = new String[1];
}
