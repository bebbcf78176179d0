import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {

	/* The camera eases toward the hero: 28 px a tick while far, then cameraSpeed, 2 and 1. */
	@Test
	public void cameraFollowsTheHero() {
		MainCanvas game = Phone.field();
		MapState camera = Core.battle.map;
		assertEquals(25, game.screen);
		game.data.direction = 6;
		// The hero starts 42 px right of and 42 px above the camera, so the camera moves +x and −y
		// by the same step each tick.
		game.data.posX = camera.posX + 42;
		game.data.posY = camera.posY - 42;
		// The steps shrink tick by tick, and the final 0 checks that the camera has stopped by the
		// eighth tick.
		int[] steps = { 28, Core.battle.counter.cameraSpeed, 2, 1, 1, 1, 1, 0 };
		for (int i = 0, x = camera.posX, y = camera.posY; i < steps.length; i++) {
			Core.world.updateFrame();
			x += steps[i];
			y -= steps[i];
			assertEquals(x, camera.posX);
			assertEquals(y, camera.posY);
			// The view's corner is the camera less Core.align. It is checked every tick, so it
			// never lags the camera by a frame.
			assertEquals(x - Core.align.x, Core.battle.viewLeft);
			assertEquals(y - Core.align.y, Core.battle.viewTop);
		}
	}

	/* Right walks the hero while it is held, the camera follows, and letting go stops him. */
	@Test
	public void directionKeyWalksTheHero() {
		MainCanvas game = Phone.field();
		int x = game.data.posX, y = game.data.posY, view = Core.battle.viewLeft;
		game.keyPressed(-4);
		Phone.ticks(game, 5);
		assertEquals(4, game.data.state);
		// Walking moves 11 px a tick: 5 ticks give 5 * 11 = 55 px, with y unchanged.
		assertEquals(x + 5 * 11, game.data.posX);
		assertEquals(y, game.data.posY);
		assertTrue(Core.battle.viewLeft > view);
		game.keyReleased(-4);
		Phone.ticks(game, 2);
		// Two ticks after release, the hero is standing (3) and has moved no further.
		assertEquals(3, game.data.state);
		assertEquals(x + 5 * 11, game.data.posX);
	}

	/* A solid tile or the map's edge stops the hero; open ground lets him through. */
	@Test
	public void solidTilesAndTheEdgeStopTheHero() {
		MainCanvas game = Phone.field();
		Player2 hero = game.data;
		hero.angle = 0;
		hero.posX = 40;
		hero.posY = 80;
		// Angle 0 into a solid tile and angle 180 at x 20 both leave x unchanged.
		Core.battle.walkPlayer(11, false);
		assertEquals(40, hero.posX);
		hero.angle = 180;
		hero.posX = 20;
		Core.battle.walkPlayer(11, false);
		assertEquals(20, hero.posX);
		hero.angle = 270;
		Core.battle.walkPlayer(11, false);
		// Angle 270 moves +y: 80 + 11 = 91.
		assertEquals(91, hero.posY);
	}

	/* Walking onto the town's east exit, up to where the edge stops the hero, loads the field behind the loading screen. */
	@Test
	public void mapExitLoadsTheNextMap() {
		MainCanvas game = Phone.field();
		game.data.posX = 447;
		game.data.posY = 200;
		game.keyPressed(-4);
		// From x 447, three ticks of walking east reach the exit, and the loading screen (11) is
		// up.
		Phone.ticks(game, 3);
		assertEquals(11, game.screen);
		// Eight more ticks finish the load, as in Phone.moveTo. The hero lands at x 30 with y
		// kept.
		Phone.ticks(game, 8);
		assertEquals(25, game.screen);
		assertEquals(1902, Core.battle.map.id);
		assertEquals(30, game.data.posX);
		assertEquals(200, game.data.posY);
	}

	/* The phone's pause stops the loop and its resume starts one loop again, never a second. */
	@Test
	public void pauseAndResumeRunOneLoop() throws InterruptedException {
		MainCanvas game = Phone.field();
		game.showNotify();
		// The second showNotify must not start another loop. Two loops would run about twice as
		// many ticks and break the 5 to 22 bound.
		game.showNotify();
		long start = game.frameCount;
		Thread.sleep(1000);
		long ticks = game.frameCount - start;
		assertTrue(ticks > 4 && ticks < 23);
		game.hideNotify();
		// The 200 ms let a tick already under way finish before the count is taken.
		Thread.sleep(200);
		start = game.frameCount;
		Thread.sleep(400);
		assertEquals(start, game.frameCount);
		game.showNotify();
		Thread.sleep(400);
		game.hideNotify();
		assertTrue(game.frameCount > start);
	}

	/* A double tap on the field dashes 72 px at once (state 6); in the peaceful town it only walks. */
	@Test
	public void doubleTapDashes() {
		MainCanvas game = Phone.onMap(1902, 100, 200);
		game.keyPressed(-4);
		game.keyReleased(-4);
		// One tick between the taps. The second press turns straight into the dash (6), and one
		// tick covers all 72 px.
		game.tick();
		int x = game.data.posX;
		game.keyPressed(-4);
		assertEquals(6, game.data.state);
		game.tick();
		assertEquals(x + 72, game.data.posX);
		// Phone.field() is the town, where the same taps stay a walk (4).
		game = Phone.field();
		game.keyPressed(-4);
		game.keyReleased(-4);
		game.tick();
		game.keyPressed(-4);
		assertEquals(4, game.data.state);
	}
}
