/**
 * One script command of the running event.
 */
final class EventCmd {
	/**
	 * Kind 11 is a tutorial lesson run by MainCanvas.tick; other kinds go to
	 * WorldLogic.runEventCommand.
	 */
	int kind;
	short actor;
	int actorKind;
	int paramX, paramY, param;
	int groupSize;
	int speed;
	int flag;
	int sub;
	int toggled;
	int id;
}
