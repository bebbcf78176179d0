import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

	/* The system page (5) from the field: right soft key, the hub's last entry, fire. */
	private static void openSystemPage(MainCanvas game) {
		game.keyPressed(-7);
		for (int i = 0; i < 20 && Core.battle.cursor.actionMode != -1; i++)
			game.tick();
		// One left from the hub's entry reaches its last entry, the system page.
		game.keyPressed(-3);
		game.keyPressed(-5);
		assertEquals(5, game.screen);
	}

	/* Saving on the field and starting the game again brings the same hero back where he was. */
	@Test
	public void saveAndLoadGiveTheSameHero() {
		MainCanvas game = Phone.onMap(1902, 300, 200);
		game.data.level = 7;
		game.data.gold = 1234;
		WorldLogic.addItem(94, 2);
		Core.battle.questDefs[2].stage = 3;
		Core.battle.refreshQuests();
		openSystemPage(game);
		game.keyPressed(-5);
		assertEquals(19, game.pending.action);
		// Slot 0, picked by Phone.start, writes hero0.sav.
		assertTrue(SaveStore.exists("hero0.sav"));

		game = Phone.reboot();
		game.keyPressed(-5);
		Phone.ticks(game, 8);
		assertEquals(25, game.screen);
		assertEquals(1902, Core.battle.map.id);
		assertEquals(300, game.data.posX);
		assertEquals(7, game.data.level);
		assertEquals(1234, game.data.gold);
		// The two 94s land in slot 3, the first one free after the starting sword, potions and
		// scroll.
		assertEquals(94, game.data.bags[0].itemIds[3]);
		assertEquals(2, game.data.bags[0].counts[3]);
		assertEquals(2, game.data.quests[1]);
		assertEquals(3, Core.battle.questDefs[2].stage);
	}

	/* Game over, "load" with no save: a new game from a new hero, with no status and the quests at their start, the opening to play again. */
	@Test
	public void loadWithNoSaveStartsANewHero() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		game.data.gold = 32;
		WorldLogic.addItem(0, 1);
		Core.battle.setQuestStage(2, 3);
		Core.battle.refreshQuests();
		Core.battle.addStatus(1, 90, 5);
		game.data.hp = 0;
		// Hp 0 leads to game over (33). The 40 ticks are a bound.
		for (int i = 0; i < 40 && game.screen != 33; i++)
			game.tick();
		game.keyPressed(-2);
		game.keyPressed(-5);
		game.keyPressed(-5);
		Phone.ticks(game, 9);
		assertEquals(1901, Core.battle.map.id);
		assertEquals(0, game.data.gold);
		// The new hero's bag holds only the starting items, so slot 3 is empty again.
		assertEquals(1, game.data.bags[0].counts[0]);
		assertEquals(0, game.data.bags[0].counts[3]);
		assertEquals(0, Core.battle.questDefs[2].stage);
		assertEquals(1, game.data.questCount);
		// The status added above is gone, not carried into the new hero.
		assertEquals(0, Core.battle.battleState.buffs[0]);
		assertFalse(game.data.visited[0]);
		assertTrue(Core.battle.eventMode);
	}

	/* Slot 1 saved, the game started again: the start screen lists it, continues it, and deletes it on a yes to prompt 21; it then starts a new game. */
	@Test
	public void aSaveSlotIsContinuedAndDeleted() {
		MainCanvas game = Phone.boot();
		// One down picks slot 1 on the start screen.
		game.keyPressed(-2);
		game.keyPressed(-5);
		Phone.ticks(game, 8);
		game.data.visited[0] = true;
		game.data.level = 4;
		openSystemPage(game);
		game.keyPressed(-5);
		assertTrue(SaveStore.exists("hero1.sav"));

		game = Phone.reboot();
		assertEquals(20, game.screen);
		// After boot emptied the stores, slot 0 has no save and shows hp 0.
		assertEquals(0, game.heroes[0].hp);
		assertEquals(4, game.heroes[1].level);
		game.keyPressed(-2);
		game.keyPressed(-5);
		Phone.ticks(game, 8);
		assertEquals(4, game.data.level);

		game = Phone.reboot();
		game.keyPressed(-2);
		// The right soft key on slot 1 asks prompt 21, and fire answers yes.
		game.keyPressed(-7);
		game.keyPressed(-5);
		assertFalse(SaveStore.exists("hero1.sav"));
		assertEquals(0, game.heroes[1].hp);
		game.keyPressed(-5);
		assertEquals(20, game.screen);
		game.keyPressed(-5);
		Phone.ticks(game, 8);
		assertEquals(1, game.data.level);
		assertFalse(game.data.visited[0]);
	}

	/* The monsters' places written by saveMonsters come back when the map loads again. */
	@Test
	public void monsterPlacesPersist() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		Monster wolf = Core.battle.monsters[2];
		wolf.posX = 333;
		wolf.posY = 222;
		// Both halves are written before clearMap, so loadMap can only get the wolf's place from
		// the save.
		WorldLogic.saveMonsters(0);
		WorldLogic.saveMonsters(1);
		Core.battle.clearMap();
		Core.battle.loadMap();
		assertEquals(333, Core.battle.monsters[2].posX);
		assertEquals(222, Core.battle.monsters[2].posY);
	}

	/* No save in the demon king's hall (a no-save map). */
	@Test
	public void saveRefusedOnANoSaveMap() {
		MainCanvas game = Phone.onMap(2933, 40, 160);
		openSystemPage(game);
		game.keyPressed(-5);
		// The system page stays open and no file is written.
		assertEquals(5, game.screen);
		assertFalse(SaveStore.exists("hero0.sav"));
	}
}
