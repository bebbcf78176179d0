/**
 * Holds a character's stat block of shorts, ints, small arrays, a label and an active flag. fill
 * resets every numeric field and array element to one value and clears the label and the flag.
 */
final class Stats {
	short attackPower;
	short defense;
	short speed;
	short range;
	short cooldown;
	short level;
	
	int gold;
	int exp;
	int hp;
	int mp;
	int strength;
	int agility;
	int intelligence;
	int luck;
	int weight;
	int armor;
	int resist;
	int critRate;
	int dodge;
	int block;
	int regen;
	int drain;
	int buff;
	int debuff;
	int shield;
	int charge;
	int aura;
	int rage;
	int focus;
	int haste;
	int slow;
	int poison;
	int burn;
	int freeze;
	int stun;
	int silence;
	
	short flags;
	short materials[] = new short[4];
	short materials2[] = new short[4];
	short materials3[] = new short[4];
	
	int itemA;
	int itemB;
	int itemC;
	int itemD;
	int itemE;
	int itemF;
	
	byte tags[] = new byte[4];
	byte tags2[] = new byte[4];
	String label;
	boolean active;
	
	/**
	 * Each assignment casts value to byte first, so only its low 8 bits survive, sign-extended
	 * into the wider field. For example fill(300) stores 44 everywhere, fill(200) stores -56, and
	 * fill(0) zeroes the block.
	 */
	public final void fill(int value) {
		attackPower = (byte)value;
  		defense = (byte)value;
  		speed = (byte)value;
  		range = (byte)value;
  		cooldown = (byte)value;
  		level = (byte)value;
  		gold = (byte)value;
  		exp = (byte)value;
  		hp = (byte)value;
  		mp = (byte)value;
  		strength = (byte)value;
  		agility = (byte)value;
  		intelligence = (byte)value;
  		luck = (byte)value;
  		weight = (byte)value;
  		armor = (byte)value;
  		resist = (byte)value;
  		critRate = (byte)value;
  		dodge = (byte)value;
  		block = (byte)value;
  		regen = (byte)value;
  		drain = (byte)value;
  		buff = (byte)value;
  		debuff = (byte)value;
  		shield = (byte)value;
  		charge = (byte)value;
  		aura = (byte)value;
  		rage = (byte)value;
  		focus = (byte)value;
  		haste = (byte)value;
  		slow = (byte)value;
  		poison = (byte)value;
  		burn = (byte)value;
  		freeze = (byte)value;
  		stun = (byte)value;
  		silence = (byte)value;
  		flags = (byte)value;
  		
  		// The three material arrays share one loop because each has length 4; changing any of
  		// their sizes needs its own bound here.
  		for (int j = 0; j < 4; j++) {
  			materials[j] = (byte)value;
  			materials2[j] = (byte)value;
  			materials3[j] = (byte)value;
  		}
  		
  		itemA = (byte)value;
  		itemB = (byte)value;
  		itemC = (byte)value;
  		itemD = (byte)value;
  		itemE = (byte)value;
  		itemF = (byte)value;
  		
  		for (int j = 0; j < 4; j++) {
  			tags[j] = (byte)value;
  			tags2[j] = (byte)value;
  		}
  		
  		// label and active ignore value and are always reset to null and false.
  		label = null;
  		active = false;
	}
}
