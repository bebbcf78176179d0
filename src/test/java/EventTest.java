import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {

	/* Fire and tick until the running event has ended. */
	static void pageThrough(MainCanvas game) {
		// Capped at 60 rounds; each one pages with fire and lets a tick run.
		for (int i = 0; i < 60 && Core.battle.eventMode; i++) {
			game.keyPressed(-5);
			game.tick();
		}
		assertFalse(Core.battle.eventMode);
	}

	/* Walking into the chief's box starts his talk; fire pages it; it runs once and hands out the main quest. */
	@Test
	public void walkInEventRunsOnce() {
		MainCanvas game = Phone.field();
		// This point is inside the chief's box, so one tick starts event 1.
		game.data.posX = 120;
		game.data.posY = 240;
		game.tick();
		assertTrue(Core.battle.eventMode);
		assertEquals(1, Core.battle.eventIndex);
		// The first line appears only on the tick after the event starts.
		game.tick();
		assertEquals("罗特，你终于醒了。", Core.battle.dialogText.lines[0]);
		game.keyPressed(-5);
		assertEquals(2, Core.battle.dialogText.lineMode);
		game.keyPressed(-5);
		assertEquals(2, Core.battle.dialogText.lineIndex);
		pageThrough(game);
		// Marked visited once done; later ticks do not restart it.
		assertTrue(game.data.visited[1]);
		// Stage 3 shows the main quest was handed out.
		assertEquals(3, Core.battle.questDefs[0].stage);
		Phone.ticks(game, 3);
		assertFalse(Core.battle.eventMode);
	}

	/* A key pressed and let go, then n ticks. */
	private static void key(MainCanvas game, int k, int n) {
		// Pressed and released, so the key does not stay held.
		game.keyPressed(k);
		game.keyReleased(k);
		Phone.ticks(game, n);
	}

	/* A new game past its opening, the menu left on a page, walks over the town's east edge: the field starts the tutorial (28), its line paged to the first lesson. */
	private static MainCanvas tutorial(int page) {
		MainCanvas game = Phone.start();
		// One tick starts the opening event, then it is paged through.
		game.tick();
		pageThrough(game);
		// -7 is the right soft key: opening the menu takes 20 ticks.
		key(game, -7, 20);
		// Each Right (-4) moves one menu page, so the menu is left on page number page.
		for (int i = 0; i < page; i++)
			key(game, -4, 2);
		key(game, -7, 2);
		// 447 is the town's east edge.
		game.data.posX = 447;
		// Held, not released, so the hero keeps walking across the edge.
		game.keyPressed(-4);
		Phone.ticks(game, 3);
		key(game, -4, 9);
		assertEquals(1902, Core.battle.map.id);
		assertEquals(28, game.screen);
		key(game, -5, 2);
		// Two fires page the tutorial line to lesson sub 1.
		key(game, -5, 6);
		assertEquals(1, Core.battle.commands[Core.battle.commandPointer].sub);
		return game;
	}

	/* Each lesson ends on the steps of the key it teaches: walk, combo, dash, menu, skill page, skill chosen, bound and back, cast; then the field (25). */
	@Test
	public void tutorialRunsLessonByLesson() {
		// From page 0, three Rights reach the skill page.
		lessons(tutorial(0), 3);
	}

	/* The menu left on 任务 reopens there: Right wraps round to the skill page, and the lessons after it run as on a clean start. */
	@Test
	public void tutorialFromTheQuestPage() {
		// With six pages, Right from page 4 goes 5, 0, 1, 2, 3: five presses.
		lessons(tutorial(4), 5);
	}

	/* The lessons' keys, with the Right presses from the page the menu opens on to the skill page. */
	private static void lessons(MainCanvas game, int rights) {
		// Held Right for the walking lesson.
		game.keyPressed(-4);
		Phone.ticks(game, 10);
		key(game, -4, 2);
		// Three fires make the combo.
		for (int i = 0; i < 3; i++)
			key(game, -5, 2);
		Phone.ticks(game, 30);
		// The dash lesson's two Right presses.
		key(game, -4, 2);
		key(game, -4, 4);
		// Open the menu; the loop then pages to the skill page while sub stays 5.
		key(game, -7, 20);
		for (int i = 0; i < rights; i++) {
			assertEquals(5, Core.battle.commands[Core.battle.commandPointer].sub);
			key(game, -4, 2);
		}
		assertEquals(6, Core.battle.commands[Core.battle.commandPointer].sub);
		// Four fires with 15 ticks each choose and bind the skill; cursor state 5 follows.
		for (int i = 0; i < 4; i++)
			key(game, -5, 15);
		assertEquals(5, Core.battle.cursor.state);
		key(game, -5, 2);
		// Back out of the menu; menuMode 0 is closed.
		key(game, -7, 2);
		assertEquals(0, game.menuMode);
		// 49 is the '1' key, the bound quick slot; 40 ticks for the cast.
		key(game, 49, 40);
		assertEquals(28, game.screen);
		key(game, -5, 2);
		// The closing fire leaves the tutorial (28) for the field (25) and marks event 4.
		assertEquals(25, game.screen);
		assertTrue(game.data.visited[4]);
	}

	/* The walking lesson passes on only the direction keys: fire neither attacks nor ends it, the right soft key opens no menu. */
	@Test
	public void aLessonRefusesOtherKeys() {
		MainCanvas game = tutorial(0);
		// Fire then the right soft key, both inside the walking lesson.
		key(game, -5, 2);
		key(game, -7, 2);
		// State 3 here, so fire started no attack.
		assertEquals(3, game.data.state);
		assertEquals(0, game.menuMode);
		// Still sub 1: neither key ended the lesson.
		assertEquals(1, Core.battle.commands[Core.battle.commandPointer].sub);
	}

	/* Fire beside a ground item puts it in the bag and shows "name xN". */
	@Test
	public void pickingUpAnItem() {
		MainCanvas game = Phone.field();
		game.data.posX = 200;
		game.data.posY = 236;
		game.keyPressed(-5);
		assertEquals(186, game.data.bags[0].itemIds[3]);
		// The popup reads the item's name with " x" and the amount.
		assertEquals("红药水 x1", Core.battle.counter.popupTexts[0]);
	}

	/* An event waits for its requirement: none, a visited event, or a quest flag (above 100). */
	@Test
	public void triggerPrerequisites() {
		MainCanvas game = Phone.onMap(1902, 80, 200);
		// Event 2 needs event 1; both cleared, so nothing may start.
		game.data.visited[2] = game.data.visited[1] = false;
		Phone.ticks(game, 2);
		assertFalse(Core.battle.eventMode);
		// Only now is event 2's requirement met.
		game.data.visited[1] = true;
		game.tick();
		assertEquals(2, Core.battle.eventIndex);
		assertTrue(Core.battle.eventMode);
		Core.battle.eventMode = false;
		// Above 100 names a quest flag: 103 waits on questFlags[3].
		Core.battle.events[2].requirement = 103;
		game.tick();
		assertFalse(Core.battle.eventMode);
		game.data.questFlags[3] = 1;
		game.tick();
		assertTrue(Core.battle.eventMode);
		game = Phone.onMap(2933, 40, 160);
		// Event 3 on this map has no requirement.
		game.data.visited[3] = false;
		game.tick();
		assertEquals(3, Core.battle.eventIndex);
	}

	/* '#' skips only while the event allows it: not during the camera pan, but in the talk. */
	@Test
	public void skipRefusedUntilAllowed() {
		MainCanvas game = Phone.onMap(1902, 80, 200);
		game.data.visited[2] = false;
		game.tick();
		game.tick();
		// Kind 3 is the camera pan; '#' (35) must leave it in place.
		assertEquals(3, Core.battle.commands[Core.battle.commandPointer].kind);
		game.keyPressed(35);
		assertEquals(3, Core.battle.commands[Core.battle.commandPointer].kind);
		// Up to 100 ticks until the event allows skipping.
		for (int i = 0; i < 100 && !Core.battle.canSkip; i++)
			game.tick();
		game.keyPressed(35);
		// '#' now jumps to command kind 14, which ends the event within 14 ticks.
		assertEquals(14, Core.battle.commands[Core.battle.commandPointer].kind);
		Phone.ticks(game, 14);
		assertFalse(Core.battle.eventMode);
		// A skipped event still counts as visited.
		assertTrue(game.data.visited[2]);
	}

	/* The chest needs the key and a free bag place: with the bag full it stays shut. */
	@Test
	public void chestNeedsAFreeSlot() {
		MainCanvas game = Phone.onMap(1902, 300, 70);
		SlotBuffer bag = game.data.bags[0];
		// All 24 slots are filled, so the bag has no free place.
		for (int s = 0; s < 24; s++) {
			bag.itemIds[s] = 10;
			bag.counts[s] = 1;
		}
		// Slot 5 holds the key, item 169.
		bag.itemIds[5] = 169;
		// No monsters, so nothing interrupts the chest.
		Core.battle.counts.monsterCount = 0;
		Phone.ticks(game, 1);
		game.keyPressed(-5);
		// Phase 2 is shut; the key is kept.
		assertEquals(2, Core.battle.groundItems[0].phase);
		assertEquals(1, bag.counts[5]);
		// Slot 6 freed; now the chest uses the key.
		bag.counts[6] = 0;
		game.keyPressed(-5);
		assertEquals(0, bag.counts[5]);
		game.tick();
		// The chest's item 167 lands in slot 5, the key's freed place, one tick later.
		assertEquals(167, bag.itemIds[5]);
	}
}
