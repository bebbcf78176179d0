import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {

	/* Key 1 casts the starting skill: mp spent, cooldown started, a monster beside the hero hit. */
	@Test
	public void skillCastSpendsMpAndHits() {
		MainCanvas game = Phone.onMap(1902, 170, 120);
		Player2 hero = game.data;
		// The opening event is replayed and paged through, and the cast only happens once
		// eventMode is off.
		hero.visited[0] = false;
		Phone.ticks(game, 1);
		for (int i = 0; i < 40 && Core.battle.eventMode; i++) {
			game.keyPressed(-5);
			game.tick();
		}
		Monster slime = Core.battle.monsters[0];
		// The slime is placed 30 px right of the hero, in the same row.
		slime.posX = 200;
		slime.posY = 120;
		int mp = hero.mp, hp = slime.hp;
		game.keyPressed(49);
		assertEquals(10, hero.state);
		assertEquals(mp - 4, hero.mp);
		// The cooldown is 75 ticks. The potion's 15 ticks below are the "second".
		assertEquals(75, Core.battle.battleState.cooldowns[0]);
		Phone.ticks(game, 4);
		assertTrue(slime.hp < hp);
	}

	/* Key 3 drinks the bound potion: hp back, one fewer in the stack, a second's cooldown. */
	@Test
	public void potionFromAQuickSlot() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		Player2 hero = game.data;
		hero.hp = 20;
		game.keyPressed(51);
		assertEquals(70, hero.hp);
		assertEquals(2, hero.bags[0].counts[1]);
		assertEquals(15, Core.battle.battleState.cooldowns[1]);
	}

	/* Too little mp, or a cooldown still running, refuses the cast with nothing changed. */
	@Test
	public void castRefusedForMpAndCooldown() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		Player2 hero = game.data;
		// Skill 1 is bound to quick slot 0, the slot key 1 casts.
		WorldLogic.assignQuickSlot(0, 1, 0, 0, 1);
		hero.skills[0][1].rank = 1;
		hero.mp = 3;
		game.keyPressed(49);
		assertEquals(3, hero.state);
		assertEquals(3, hero.mp);
		hero.mp = 50;
		// Any cooldown left, here 10, refuses the cast even with enough mp.
		Core.battle.battleState.cooldowns[0] = 10;
		game.keyPressed(49);
		assertEquals(3, hero.state);
		assertEquals(50, hero.mp);
	}

	/* '#' switches the quick bar to slots 4-7 and back. */
	@Test
	public void hashTogglesTheTier() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		game.keyPressed(35);
		assertEquals(1, game.data.tier);
		game.data.hp = 20;
		game.keyPressed(51);
		// On tier 1, key 3 isn't bound to the potion, so hp is unchanged.
		assertEquals(20, game.data.hp);
		game.keyPressed(35);
		assertEquals(0, game.data.tier);
	}

	/* A status shows its icon and, when its time is up, its effect and icon end. */
	@Test
	public void statusExpiryEndsItsEffect() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		BattleState b = Core.battle.battleState;
		// Status 4 lasts 3 ticks with a value of 50, which goes into expBonus and takes icon slot
		// 0.
		Core.battle.addStatus(4, 3, 50);
		assertEquals(50, b.expBonus);
		assertEquals(4, b.statusIds[0]);
		Phone.ticks(game, 3);
		assertEquals(0, b.buffs[3]);
		assertEquals(0, b.expBonus);
		assertEquals(0, b.statusIds[0]);
	}

	/* Each of the six skills, ranked and bound, casts, hits a monster in reach and ends standing. */
	@Test
	public void allSixSkillsRunToTheirEnd() {
		MainCanvas game = Phone.onMap(1902, 170, 120);
		Player2 hero = game.data;
		for (int action = 1; action <= 6; action++) {
			// Skills 1, 4, 7, 10, 13 and 16 are cast, one per action.
			int id = (action - 1) * 3 + 1;
			hero.skills[0][id].rank = 1;
			WorldLogic.assignQuickSlot(0, id, 0, 0, id);
			// The cooldown left by the previous skill is cleared so that each cast is accepted.
			Core.battle.battleState.cooldowns[0] = Core.battle.battleState.cooldownFlash[0] = 0;
			hero.mp = hero.maxMp = 999;
			Monster slime = Core.battle.monsters[0];
			// State 2 brings the slime back if an earlier skill downed it. 5000 hp keeps any one
			// skill from killing it.
			slime.state = 2;
			slime.hp = slime.maxHp = 5000;
			slime.posX = hero.posX + 30;
			slime.posY = hero.posY;
			hero.direction = 0;
			game.keyPressed(49);
			assertEquals(10, hero.state);
			assertEquals(action, hero.action);
			// The 400 ticks are a bound; a skill still running after them fails the state check.
			for (int i = 0; i < 400 && hero.state == 10; i++)
				game.tick();
			assertEquals(3, hero.state);
			assertTrue("skill " + action, slime.hp < 5000);
		}
	}
}
