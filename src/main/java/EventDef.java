/**
 * Event definition and its trigger; the commands and dialogue lines are loaded into the
 * running tables by BattleLogic.startEvent.
 */
final class EventDef {
	int triggerType;
	int requirement;
	int mapId;
	int left, top, right, bottom;
	int commandCount;
	/* the quest the event hands out when it ends, -1 none */
	int quest = -1;
	EventCmd[] commands;
	/**
	 * Indexed by command, parallel to commands; tick reads texts[commandPointer].
	 */
	String[][] texts;
}
