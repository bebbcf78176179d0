import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {

	/* The left soft key opens the map on the town's cell; the cursor goes where the exits allow. */
	@Test
	public void cursorFollowsTheExits() {
		MainCanvas game = Phone.field();
		MapCursor cursor = Core.battle.mapCursor;
		game.keyPressed(-6);
		assertEquals(27, game.screen);
		assertEquals(5, cursor.col);
		// Exits decide the moves: left stays on column 5, two rights reach 7, and the third right
		// and the up stay put.
		game.keyPressed(-3);
		assertEquals(5, cursor.col);
		game.keyPressed(-4);
		game.keyPressed(-4);
		assertEquals(7, cursor.col);
		game.keyPressed(-4);
		game.keyPressed(-1);
		assertEquals(7, cursor.col);
		assertEquals(5, cursor.row);
		game.keyPressed(-7);
		assertEquals(25, game.screen);
	}

	/* Fire on the field's cell with a scroll, yes: the scroll is spent and the hero lands on the field. */
	@Test
	public void teleportLandsOnTheTargetMap() {
		MainCanvas game = Phone.field();
		game.keyPressed(-6);
		game.keyPressed(-4);
		game.keyPressed(-5);
		// Prompt 33 asks about the teleport, and the yes brings screen 31. Sixteen ticks land the
		// hero.
		assertEquals(33, game.pending.action);
		game.keyPressed(-5);
		assertEquals(31, game.screen);
		Phone.ticks(game, 16);
		assertEquals(25, game.screen);
		assertEquals(1902, Core.battle.map.id);
		assertEquals(30, game.data.posX);
		// The scroll in slot 2 is spent, and the sword in slot 0 is kept.
		assertEquals(0, game.data.bags[0].counts[2]);
		assertEquals(1, game.data.bags[0].counts[0]);
	}
}
