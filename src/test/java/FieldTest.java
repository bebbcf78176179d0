import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldTest {

	/* The camera eases toward the hero: 28 px a tick while far, then cameraSpeed, 2 and 1. */
	@Test
	public void cameraFollowsTheHero() {
		MainCanvas game = Phone.field();
		MapState camera = Core.battle.screenState;
		assertEquals(25, game.screen);
		game.data.direction = 6;
		game.data.posX = camera.posX + 42;
		game.data.posY = camera.posY - 42;
		int[] steps = { 28, Core.battle.counter.cameraSpeed, 2, 1, 1, 1, 1, 0 };
		for (int i = 0, x = camera.posX, y = camera.posY; i < steps.length; i++) {
			Core.world.updateFrame();
			x += steps[i];
			y -= steps[i];
			assertEquals(x, camera.posX);
			assertEquals(y, camera.posY);
			assertEquals(x - Core.align.x, Core.battle.viewLeft);
			assertEquals(y - Core.align.y, Core.battle.viewTop);
		}
	}
}
