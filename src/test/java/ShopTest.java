import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

	/* Fire at the merchant (object kind 18) opens the shop (23). */
	private static MainCanvas atTheShop() {
		MainCanvas game = Phone.field();
		// The hero is placed beside the merchant, and one tick passes before fire.
		game.data.posX = 232;
		game.data.posY = 190;
		game.tick();
		game.keyPressed(-5);
		assertEquals(23, game.screen);
		return game;
	}

	private static void keys(MainCanvas game, int... keys) {
		for (int i = 0; i < keys.length; i++)
			game.keyPressed(keys[i]);
	}

	/* Buying the first sword (a weapon costs its sellPrice): down to the goods, pick it, yes; the gold drops and it is in the bag. */
	@Test
	public void buyingAnItem() {
		MainCanvas game = atTheShop();
		game.data.gold = 150;
		keys(game, -2, -2, -5, -5);
		// 150 − 40 = 110: the sword costs 40.
		assertEquals(110, game.data.gold);
		assertEquals(0, game.data.bags[0].itemIds[3]);
		assertEquals(1, game.data.bags[0].counts[3]);
		assertEquals(15, game.pending.action);
	}

	/* Selling the potions: fire on the bag, pick their slot, yes; the whole stack is paid and gone. */
	@Test
	public void sellingAStack() {
		MainCanvas game = atTheShop();
		// The potions are unbound first, since a bound item is refused with 17.
		WorldLogic.unequipSlot(2, (short) 0, (short) 1);
		keys(game, -5, -4, -5, -5);
		// A new hero has no gold, so 30 is what the whole stack pays.
		assertEquals(30, game.data.gold);
		assertEquals(0, game.data.bags[0].counts[1]);
		assertEquals(16, game.pending.action);
	}

	/* The trainer teaches the first rank of skill 1 for its price. */
	@Test
	public void learningASkillRank() {
		MainCanvas game = Phone.field();
		game.data.gold = 80;
		Core.battle.useItem(0);
		assertEquals(22, game.screen);
		keys(game, -5, -5);
		assertEquals(1, game.data.skills[0][1].rank);
		// 80 − 50 = 30: the first rank costs 50.
		assertEquals(30, game.data.gold);
		assertEquals(7, game.pending.action);
	}

	/* Refusals: gold short (8), bag full (20), a worn or bound item (17), level too low (24). */
	@Test
	public void refusals() {
		MainCanvas game = atTheShop();
		keys(game, -2, -2, -5, -5);
		// The new hero's 0 gold can't pay the sword's 40.
		assertEquals(8, game.pending.action);
		game.keyPressed(-5);
		SlotBuffer bag = game.data.bags[0];
		// Slots 0 and 1 already hold the sword and potions, so filling 2 to 23 leaves no free slot
		// of the 24.
		for (int s = 2; s < 24; s++) {
			bag.itemIds[s] = 10;
			bag.counts[s] = 1;
		}
		game.data.gold = 500;
		keys(game, -5, -5);
		assertEquals(20, game.pending.action);
		assertEquals(500, game.data.gold);
		game.keyPressed(-5);
		keys(game, -7, -7, -5, -4, -5);
		assertEquals(17, game.pending.action);
		game.keyPressed(-5);
		// Rank 1 is already learned, and the next rank is refused for level.
		game.data.skills[0][1].rank = 1;
		Core.battle.useItem(0);
		keys(game, -5, -5);
		assertEquals(24, game.pending.action);
		assertEquals(1, game.data.skills[0][1].rank);
	}
}
