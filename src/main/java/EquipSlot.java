/**
 * Worn item.
 */
final class EquipSlot {
	/**
	 * Player2 keeps six of these, all written to the hero save in field order.
	 */
	short itemId;
	short bag;
	short slotIndex;
	int flag;
}
