/**
 * One monster slot. State 0 is dead (waiting to respawn), 1 dying; kinds 65-71 are bosses.
 */
final class Monster {
	int state;
	int category;
	int kind;
	int flag;
	int posX, posY;
	int homeX, homeY;
	int targetX, targetY;
	int angle;
	int dir;
	int anim;
	int auxAnim;
	int chargeTicks;
	int endFrame;
	int timer;
	int attackDelay;
	int cooldown;
	int hp, maxHp;
	int speed;
	int moveTicks;
	short pathId;
	int wanderAngle;
	int wanderDist;
	int stunTicks;
	int airHeight, airVelocity;
	int poisonTimer, poisonDamage;
	int dropCount;
	int expReward;
	int goldReward;
	int specialFlag;
	String name;
	int level;
	int savedParam;

	/* Clears the slot, leaving it in state v. */
	final void resetState(int v) {
		// Kind, position, home, target, hp and rewards are kept; only timers, animation, stun, air
		// and poison counters return to 0.
		state = v;
		anim = auxAnim = chargeTicks = endFrame = 0;
		timer = attackDelay = cooldown = moveTicks = 0;
		stunTicks = airHeight = airVelocity = poisonTimer = poisonDamage = 0;
		specialFlag = 0;
	}
}
