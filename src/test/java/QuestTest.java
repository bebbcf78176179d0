import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {

	/* The monster (respawned first if it is down) killed: ticks until it is back in state 0. */
	private static void kill(MainCanvas game, Monster m) {
		// State 0 is down. Clearing the timer lets it respawn within the 10 ticks.
		if (m.state == 0)
			m.timer = 0;
		for (int i = 0; i < 10 && m.state == 0; i++)
			game.tick();
		m.hp = 0;
		// The death and respawn run until the monster is back in state 0. The 80 ticks are a
		// bound, and the assertion catches a miss.
		for (int i = 0; i < 80 && m.state != 0; i++)
			game.tick();
		assertEquals(0, m.state);
	}

	/* Quest page: fire on the first row asks prompt 0, and fire again says yes. */
	private static void handIn(MainCanvas game) {
		MenuTest.open(game, 4);
		game.keyPressed(-5);
		assertEquals(0, game.pending.action);
		game.keyPressed(-5);
	}

	/* 找回包裹: refused while the package is out; the goblin drops it, the pick-up completes it by name, and handed in it pays the ring and the contract. */
	@Test
	public void collectQuestHandedIn() {
		MainCanvas game = Phone.onMap(1902, 300, 200);
		Core.battle.setQuestStage(2, 3);
		Core.battle.refreshQuests();
		MenuTest.open(game, 4);
		game.keyPressed(-5);
		// The hand-in is refused, so the quest page stays. Two right soft keys and 20 ticks return
		// to the field (25).
		assertEquals(4, game.screen);
		game.keyPressed(-7);
		game.keyPressed(-7);
		Phone.ticks(game, 20);
		assertEquals(25, game.screen);
		kill(game, Core.battle.monsters[3]);
		GroundItem drop = Core.battle.groundItems[1];
		// One dropLoot call need not fill the slot, so it is retried up to 50 times.
		for (int i = 0; i < 50 && drop.phase == 0; i++)
			Core.battle.dropLoot(3);
		assertEquals(200, drop.kind);
		game.data.posX = drop.x;
		// The hero is placed 10 px below the package, and fire picks it up.
		game.data.posY = drop.y + 10;
		game.tick();
		game.keyPressed(-5);
		assertEquals("$4找回包裹$6已完成$7", Core.battle.counter.messageTitle);
		handIn(game);
		assertEquals(6, Core.battle.questDefs[2].stage);
		assertTrue(MenuTest.slotOf(game, 40) >= 0);
		assertTrue(MenuTest.slotOf(game, 170) >= 0);
	}

	/* 清理史莱姆: the sword master hands it out as the hero passes him; five slimes killed, it pays the training manual. */
	@Test
	public void killQuestHandedIn() {
		MainCanvas game = Phone.field();
		game.data.visited[1] = true;
		game.data.posX = 380;
		game.tick();
		assertEquals(5, Core.battle.eventIndex);
		EventTest.pageThrough(game);
		Phone.moveTo(game, 1902, 30, 200);
		for (int i = 0; i < 5; i++)
			kill(game, Core.battle.monsters[i % 2]);
		assertEquals(5, game.data.killCounts[1]);
		handIn(game);
		assertEquals(6, Core.battle.questDefs[1].stage);
		assertTrue(MenuTest.slotOf(game, 182) >= 0);
	}

	/* 讨伐魔王: the demon king's death counts it; handed in it goes to stage 4, and notice 6 ends it and pays. */
	@Test
	public void mainQuestEndsWithTheBoss() {
		MainCanvas game = Phone.onMap(2933, 40, 160);
		Core.battle.setQuestStage(0, 3);
		Core.battle.refreshQuests();
		kill(game, Core.battle.monsters[0]);
		handIn(game);
		assertEquals(4, Core.battle.questDefs[0].stage);
		// Handing in stops at stage 4 with notice 6. Only the notice's fire moves the quest to 6
		// and pays out.
		assertEquals(6, game.pending.action);
		game.keyPressed(-5);
		assertEquals(4, game.screen);
		assertEquals(6, Core.battle.questDefs[0].stage);
		assertTrue(MenuTest.slotOf(game, 51) >= 0);
	}
}
