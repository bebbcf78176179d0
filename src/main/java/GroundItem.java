/**
 * Item lying on the ground.
 */
final class GroundItem {
	int phase;
	short kind;
	int frame;
	int x, y;
	int mapId;
}
