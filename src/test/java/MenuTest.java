import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	/* The hub opened on the field with the right soft key, its opening played, then page n (where the hub last was, or further right) opened with fire. */
	static void open(MainCanvas game, int page) {
		game.keyPressed(-7);
		// The wait is bounded, so a hub that never settles fails the assertion below instead of
		// hanging.
		for (int i = 0; i < 40 && Core.battle.cursor.actionMode != -1; i++)
			game.tick();
		// Only rights are pressed, so the page must lie at or right of the hub's current entry.
		for (int i = 0; i < 6 && Core.battle.cursor.groupIndex != page; i++)
			game.keyPressed(-4);
		game.keyPressed(-5);
		assertEquals(page, game.screen);
		game.tick();
	}

	static void press(MainCanvas game, int key, int n) {
		for (int i = 0; i < n; i++)
			game.keyPressed(key);
	}

	/* Bag page: from the tabs onto slot s of bag 0, fire opens its options. */
	private static void options(MainCanvas game, int s) {
		// Bag rows are 8 wide: slot s is s / 8 downs and s % 8 rights, e.g. slot 11 is 1 down and
		// 3 right.
		game.keyPressed(-5);
		press(game, -2, s / 8);
		press(game, -4, s % 8);
		game.keyPressed(-5);
		assertEquals(3, Core.battle.cursor.state);
	}

	/**
	 * This gives the first slot of bag 0's 24 holding itemId with a count above 0, or −1 if none
	 * does. A slot with count 0 never matches, whatever id it keeps.
	 */
	static int slotOf(MainCanvas game, int itemId) {
		for (int s = 0; s < 24; s++)
			if (game.data.bags[0].counts[s] > 0 && game.data.bags[0].itemIds[s] == itemId)
				return s;
		return -1;
	}

	/* Equipment page: the last of nine swords, scrolled to and discarded, leaves the list; the rest stay. */
	@Test
	public void discardFromTheScrolledList() {
		MainCanvas game = Phone.field();
		// These eight plus the starting sword make nine.
		for (int i = 0; i < 8; i++)
			WorldLogic.addItem(0, 1);
		open(game, 1);
		game.keyPressed(-5);
		// Eight rights reach the ninth and last candidate, past the first screen of the list.
		press(game, -4, 8);
		game.keyPressed(-5);
		game.keyPressed(-2);
		game.keyPressed(-5);
		game.keyPressed(-5);
		BattleActor list = Core.battle.battleActor;
		// Each listed entry names a bag page and slot, and every one must still hold a single
		// item.
		assertEquals(8, list.listCount);
		for (int k = 0; k < list.listCount; k++)
			assertEquals(1, game.data.bags[list.slots[k].page].counts[list.slots[k].slot]);
	}

	/* Opening the bag sorts it; the sword keeps the order its gems went in, so its name still comes from the later gem. */
	@Test
	public void sortKeepsTheGemOrder() {
		MainCanvas game = Phone.field();
		int sword = slotOf(game, 0);
		// The sword is given two sockets so both gems fit. Gem 81 goes in first and 80 second.
		game.data.bags[0].socketCount[sword] = 2;
		WorldLogic.insertSocket(0, sword, 0, (short) 81);
		WorldLogic.insertSocket(0, sword, 1, (short) 80);
		open(game, 2);
		// Names are rebuilt after the sort. The sword is looked up again, since sorting may move
		// it.
		WorldLogic.refreshItemNames();
		assertEquals("赤红之 铁剑", game.data.bags[0].names[slotOf(game, 0)]);
	}

	/* Bag page, quest list scrolled to its eighth entry: the 古地图 shown there goes on quick slot 1, then the 封印石 above it replaces it. */
	@Test
	public void questItemsFromTheScrolledList() {
		MainCanvas game = Phone.field();
		for (int i = 0; i < 6; i++)
			WorldLogic.addItem(216, 1);
		WorldLogic.addItem(220, 1);
		WorldLogic.addItem(218, 1);
		open(game, 2);
		game.keyPressed(-5);
		press(game, -2, 3);
		press(game, -4, 7);
		toQuickSlot(game);
		assertEquals(218, game.data.quickSlots[0].itemId);
		game.keyPressed(-5);
		game.keyPressed(-3);
		toQuickSlot(game);
		assertEquals(220, game.data.quickSlots[0].itemId);
	}

	/* Bag page, quest list: fire on the entry, its quick-slot option, quick slot 1, and the wait for the done notice. */
	private static void toQuickSlot(MainCanvas game) {
		game.keyPressed(-5);
		assertEquals(3, Core.battle.cursor.state);
		game.keyPressed(-5);
		game.keyPressed(-5);
		// Twelve ticks are the wait for the done notice (state 8), here and in the other bag
		// tests.
		Phone.ticks(game, 12);
		assertEquals(8, Core.battle.cursor.state);
	}

	/* Bag page: a ruby's "socket" option, then fire on the sword (given that many sockets) as its target. */
	private static MainCanvas rubyOntoSword(int sockets) {
		MainCanvas game = Phone.field();
		WorldLogic.addItem(80, 1);
		open(game, 2);
		// Slots are looked up after open, because opening the bag sorts it.
		int sword = slotOf(game, 0), ruby = slotOf(game, 80);
		game.data.bags[0].socketCount[sword] = (byte) sockets;
		options(game, ruby);
		game.keyPressed(-5);
		// Lefts from the ruby reach the sword, which assumes the sword sits before the ruby in the
		// same row.
		press(game, -3, ruby - sword);
		game.keyPressed(-5);
		return game;
	}

	/* Two points spent and kept: stats and derived values rise as the preview of one more point said. */
	@Test
	public void statPointKept() {
		MainCanvas game = Phone.field();
		Player2 hero = game.data;
		hero.freePoints = 2;
		int hp = hero.maxHp, attack = hero.attack;
		open(game, 0);
		// The page opens on a preview of one more point: +3 attack, and after one right, +10 max
		// hp.
		assertEquals(attack + 3, Core.battle.preview[2]);
		game.keyPressed(-5);
		game.keyPressed(-4);
		assertEquals(hp + 10, Core.battle.preview[0]);
		game.keyPressed(-5);
		// The right soft key, then fire, keeps the points, and screen 32 follows. Each stat ends
		// at 6 with no points left.
		game.keyPressed(-7);
		game.keyPressed(-5);
		assertEquals(32, game.screen);
		assertEquals(6, hero.statA);
		assertEquals(6, hero.statB);
		assertEquals(0, hero.freePoints);
		assertEquals(attack + 3, hero.attack);
		assertEquals(hp + 10, hero.maxHp);
	}

	/* Equipment page: the sword among the weapon candidates is previewed, then worn. */
	@Test
	public void itemEquipped() {
		MainCanvas game = Phone.field();
		Player2 hero = game.data;
		int attack = hero.attack;
		open(game, 1);
		game.keyPressed(-5);
		// The attack previewed before wearing must equal the attack once worn.
		int shown = Core.battle.preview[2];
		assertTrue(shown > attack);
		game.keyPressed(-5);
		game.keyPressed(-5);
		assertEquals(1, hero.equipSlots[0].flag);
		assertTrue(hero.bags[0].equipped[hero.equipSlots[0].slotIndex]);
		assertEquals(shown, hero.attack);
	}

	/* Bag page: the ruby goes into the sword's free socket; the done notice confirmed spends it, and the sword is renamed. */
	@Test
	public void gemSocketed() {
		MainCanvas game = rubyOntoSword(1);
		game.keyPressed(-5);
		int sword = slotOf(game, 0);
		// The gem sits in socket 0 at once, but the ruby is only spent when the done notice is
		// confirmed.
		assertEquals(80, game.data.bags[0].sockets[sword][0]);
		Phone.ticks(game, 12);
		game.keyPressed(-5);
		assertEquals(-1, slotOf(game, 80));
		assertEquals("赤红之 铁剑", game.data.bags[0].names[sword]);
	}

	/* Bag page: a potion used from its options heals; one of the stack is spent when its wait is over. */
	@Test
	public void potionUsedFromTheBag() {
		MainCanvas game = Phone.field();
		game.data.hp = 20;
		open(game, 2);
		int potion = slotOf(game, 185);
		options(game, potion);
		// One down moves from the first option, "equip", to the use option.
		game.keyPressed(-2);
		game.keyPressed(-5);
		// 20 + 50 = 70 hp at once. The stack goes from 3 to 2 only after the wait.
		assertEquals(70, game.data.hp);
		Phone.ticks(game, 12);
		assertEquals(2, game.data.bags[0].counts[potion]);
	}

	/* Skill tree: a side skill rises by the point a level-up gives, once its middle skill has a rank. */
	@Test
	public void skillRaised() {
		MainCanvas game = Phone.field();
		Player2 hero = game.data;
		hero.skills[0][1].rank = 1;
		// levelUp gives the one skill point that fire then spends on skills[0][0].
		WorldLogic.levelUp();
		open(game, 3);
		game.keyPressed(-5);
		game.keyPressed(-5);
		assertEquals(1, hero.skills[0][0].rank);
		assertEquals(0, hero.skillPoints);
	}

	/* Bag page: a 强化石 used on the cloth armour raises its grade and is spent. */
	@Test
	public void upgradeStoneRaisesAGrade() {
		MainCanvas game = Phone.field();
		WorldLogic.addItem(10, 1);
		WorldLogic.addItem(167, 1);
		open(game, 2);
		int armour = slotOf(game, 10), stone = slotOf(game, 167);
		int grade = game.data.bags[0].grade[armour];
		options(game, stone);
		game.keyPressed(-5);
		press(game, -3, stone - armour);
		game.keyPressed(-5);
		assertEquals(grade + 1, game.data.bags[0].grade[armour]);
		assertEquals(-1, slotOf(game, 167));
	}

	/* Fire on "equip" for a bag item: the message it is refused with, nothing worn. */
	private static int equipFromBag(int itemId) {
		MainCanvas game = Phone.field();
		WorldLogic.addItem(itemId, 1);
		open(game, 2);
		options(game, slotOf(game, itemId));
		game.keyPressed(-5);
		assertEquals(34, game.screen);
		assertFalse(game.data.bags[0].equipped[slotOf(game, itemId)]);
		// The refusal shows on screen 34, and pending.action is its message number.
		return game.pending.action;
	}

	/* The staff is for the other class (29); the steel sword needs level 5 (30). */
	@Test
	public void equipRefusedForClassAndLevel() {
		assertEquals(29, equipFromBag(1));
		assertEquals(30, equipFromBag(2));
	}

	/* Equipment page: the worn sword can't be discarded (14). */
	@Test
	public void wornItemNotDiscarded() {
		MainCanvas game = Phone.field();
		open(game, 1);
		// Three fires put the sword on, as in itemEquipped, and the next fire after the wait
		// clears the notice.
		press(game, -5, 3);
		Phone.ticks(game, 12);
		game.keyPressed(-5);
		game.keyPressed(-2);
		game.keyPressed(-5);
		assertEquals(14, game.pending.action);
		assertEquals(34, game.screen);
		assertTrue(slotOf(game, 0) >= 0);
	}

	/* Skill tree: no skill point left (12), the rank stays. */
	@Test
	public void raiseRefusedWithoutPoints() {
		MainCanvas game = Phone.field();
		// The middle skill is ranked, but without a levelUp there is no point to spend.
		game.data.skills[0][1].rank = 1;
		open(game, 3);
		game.keyPressed(-5);
		game.keyPressed(-5);
		assertEquals(12, game.pending.action);
		assertEquals(0, game.data.skills[0][0].rank);
	}

	/* Bag page: a sword without sockets takes no gem (2). */
	@Test
	public void socketRefusedWithoutAFreeOne() {
		MainCanvas game = rubyOntoSword(0);
		assertEquals(34, game.screen);
		assertEquals(2, game.pending.action);
	}
}
