import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

	/* Ticks until the monster is back in state 0 (dead, waiting to respawn). */
	private static void untilDead(MainCanvas game, Monster m) {
		// Capped at 60 ticks, so a monster that never dies fails the assert instead of hanging.
		for (int i = 0; i < 60 && m.state != 0; i++)
			game.tick();
		assertEquals(0, m.state);
	}

	/* Fire beside a slime swings the combo; the slime dies and pays its exp and gold. */
	@Test
	public void comboKillsAMonsterAndPaysItsRewards() {
		// Hero at (170, 120); the slime is put 30 px along x on the same row.
		MainCanvas game = Phone.onMap(1902, 170, 120);
		Monster slime = Core.battle.monsters[0];
		slime.posX = 200;
		slime.posY = 120;
		// 10 hp so the combo finishes it.
		slime.hp = 10;
		game.data.direction = 0;
		// -5 is fire; state 9 is the combo swing it starts.
		game.keyPressed(-5);
		assertEquals(9, game.data.state);
		untilDead(game, slime);
		// A fresh hero with no exp or gold, so these are the slime's rewards: 12 exp, 5 gold.
		assertEquals(12, game.data.exp);
		assertEquals(5, game.data.gold);
	}

	/* A wolf ending its wind-up lunges and takes hp off the hero. */
	@Test
	public void monsterAttackHurtsTheHero() {
		MainCanvas game = Phone.onMap(1902, 440, 110);
		Monster wolf = Core.battle.monsters[2];
		assertEquals(2, wolf.kind);
		// Wolf 20 px from the hero on the same row, already in wind-up (8) with no delay left, so
		// it lunges within 4 ticks.
		wolf.posX = 420;
		wolf.posY = 110;
		wolf.state = 8;
		wolf.attackDelay = 0;
		int hp = game.data.hp;
		Phone.ticks(game, 4);
		assertTrue(game.data.hp < hp);
	}

	/* A wolf (drawn by drawEntityLayerC) winding up far from its mark walks to 60 px of it and stops. */
	@Test
	public void windUpWalksTheWolfIntoReach() {
		MainCanvas game = Phone.onMap(1902, 440, 140);
		Monster wolf = Core.battle.monsters[2];
		wolf.posX = 330;
		// The mark is 90 px ahead (330 to 420); a delay of 60 keeps it from lunging during the 15
		// ticks.
		wolf.posY = wolf.targetY = 140;
		wolf.targetX = 420;
		wolf.state = 8;
		wolf.attackDelay = 60;
		Phone.ticks(game, 15);
		int dist = Core.distance(wolf.posX, wolf.posY, 420, 140);
		// Allows the last step to end up to 3 px inside 60.
		assertTrue(dist > 57 && dist <= 60);
	}

	/* At 0 hp the hero plays his death and the game-over screen (33) follows. */
	@Test
	public void heroDeathReachesGameOver() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		// Only hp is zeroed; the game itself must notice it, within 40 ticks.
		game.data.hp = 0;
		for (int i = 0; i < 40 && game.screen != 33; i++)
			game.tick();
		assertEquals(33, game.screen);
		// State 1 is the hero's death.
		assertEquals(1, game.data.state);
	}

	/* With the fortune buff (status 4) on, a kill pays expBonus and goldBonus percent more. */
	@Test
	public void rewardBonusWhileTheBuffRuns() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		Monster slime = Core.battle.monsters[0];
		// Status 4 lives at index 3 of buffs.
		Core.battle.battleState.buffs[3] = 100;
		Core.battle.battleState.expBonus = 50;
		Core.battle.battleState.goldBonus = 100;
		slime.hp = 0;
		untilDead(game, slime);
		// 12 exp plus 50 % is 18; 5 gold plus 100 % is 10.
		assertEquals(18, game.data.exp);
		assertEquals(10, game.data.gold);
	}

	/* A monster led too far from home turns back (5) and heals when it gets there. */
	@Test
	public void leashSendsTheMonsterHome() {
		// The hero stands far from the wolf's home, so engaging takes it past the leash.
		MainCanvas game = Phone.onMap(1902, 600, 400);
		Monster wolf = Core.battle.monsters[2];
		// 1 hp makes the heal to maxHp visible.
		wolf.hp = 1;
		Core.battle.pickEngagePoint(2);
		assertEquals(5, wolf.state);
		assertEquals(wolf.homeX, wolf.targetX);
		for (int i = 0; i < 10 && wolf.state == 5; i++)
			game.tick();
		// State 2 once home again.
		assertEquals(2, wolf.state);
		assertEquals(wolf.maxHp, wolf.hp);
	}

	/* Exp at the threshold raises the level once, with 4 points, a full heal and a dearer next level. */
	@Test
	public void levelUpAtTheThreshold() {
		MainCanvas game = Phone.onMap(1902, 30, 200);
		Player2 hero = game.data;
		// 99 is one short of the threshold, so no level yet.
		hero.exp = 99;
		Core.world.updateFrame();
		assertEquals(1, hero.level);
		// 140 is the 100 needed plus 40; 40 is less than the next 132, so exactly one level is
		// gained.
		hero.exp = 140;
		// hp 1 proves the full heal.
		hero.hp = 1;
		Core.world.updateFrame();
		assertEquals(2, hero.level);
		assertEquals(40, hero.exp);
		assertEquals(132, hero.expToNext);
		assertEquals(4, hero.freePoints);
		assertEquals(hero.maxHp, hero.hp);
		assertTrue(Core.battle.counter.effectLength > 0);
	}

	/* The path-finder leads around a building, and the monster walks it to the goal. */
	@Test
	public void pathGoesAroundAWall() {
		MainCanvas game = Phone.onMap(1901, 120, 200);
		// Only monster 0 counts, so no other monster walks the map.
		Core.battle.monsters[0].kind = 0;
		Core.battle.monsters[0].posX = 40;
		Core.battle.monsters[0].posY = 88;
		Core.battle.counts.monsterCount = 1;
		Core.battle.findPath(40, 88, 168, 88, 2, 0);
		Monster m = Core.battle.monsters[0];
		// State 7 is walking a path.
		assertEquals(7, m.state);
		PathTable paths = Core.battle.paths;
		for (int i = 0; i < paths.lengths[m.pathId]; i++)
			assertEquals(0, Core.battle.map.tiles[paths.nodes[m.pathId][i]] & 0x80);
		for (int i = 0; i < 200 && m.state == 7; i++)
			EntityAi.followPath(0, 8);
		assertTrue(Core.distance(m.posX, m.posY, 168, 88) < 16);
	}

	/* The boss calls two minions once below half hp, and its death pays out after the slow fade. */
	@Test
	public void bossSummonsAndDies() {
		MainCanvas game = Phone.onMap(2933, 40, 160);
		Monster boss = Core.battle.monsters[0];
		// On this map slot 0 holds the boss, kind 65.
		assertEquals(65, boss.kind);
		// Exactly half hp; the hit then takes it below half.
		boss.hp = boss.maxHp / 2;
		// The hero stands 30 px from the boss on its row, inside the hit.
		game.data.posX = boss.posX - 30;
		game.data.posY = boss.posY;
		Core.battle.hitMonsters(50, 0, 0);
		// State 24 is the summon.
		assertEquals(24, boss.state);
		Phone.ticks(game, 12);
		int minions = 0;
		for (int i = 1; i < 10; i++)
			if (Core.battle.monsters[i].kind == 72 && Core.battle.monsters[i].state >= 2)
				minions++;
		assertEquals(2, minions);
		boss.hp = 0;
		// 80 ticks cover the slower boss fade.
		for (int i = 0; i < 80 && boss.state != 0; i++)
			game.tick();
		assertEquals(0, boss.state);
		assertTrue(game.data.level > 1);
		// Gold starts at 0, so 500 is the boss's payout.
		assertEquals(500, game.data.gold);
		assertEquals(130, Core.align.speed);
	}

	/* A slinger's shot flies along its heading and hurts the hero it reaches, then is gone. */
	@Test
	public void shotFliesAndHits() {
		MainCanvas game = Phone.onMap(1902, 300, 200);
		Monster slinger = Core.battle.monsters[6];
		// Slot 6 holds the slinger, and its shot is spark 6.
		assertEquals(11, slinger.kind);
		slinger.posX = 240;
		slinger.posY = 200;
		// Angle 0 heads the shot along x toward the hero at 300.
		slinger.angle = 0;
		Spark shot = Core.battle.sparks[6];
		// The shot starts 55 px short of the hero with 20 life, so it must reach him within 8
		// updates and end there, not run out.
		shot.x = 245;
		shot.y = 200;
		shot.life = 20;
		int hp = game.data.hp;
		for (int i = 0; i < 8 && shot.life > 0; i++)
			Core.battle.updateEffects();
		assertEquals(0, shot.life);
		assertTrue(game.data.hp < hp);
	}
}
