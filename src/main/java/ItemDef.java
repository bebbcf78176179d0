/**
 * Item definition; the index in BattleLogic.items is the id.
 */
final class ItemDef {
	int id;
	String name;
	int category;
	int kind;
	int minLevel;
	int hidden;
	int price;
	/**
	 * The shop shows sellPrice and multiplies it by the stack count when selling.
	 */
	int sellPrice;
	short iconId;
	short rarity;
	int randomGrade;
	int socketType;
}
