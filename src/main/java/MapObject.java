/**
 * NPC, interactable or follower on the map.
 */
final class MapObject {
	int kind;
	int state;
	int type;
	int group;
	/**
	 * Kept as short, so values outside -32768 to 32767 do not fit.
	 */
	short x, y;
	int targetX, targetY;
	int angle;
	short direction;
	int frame;
	int frameCount;
	String name;
	short pathId;
	int spriteId;
}
