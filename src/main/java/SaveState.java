/**
 * Plain container of save data: counters, two 8-int arrays, character and item ids, timers,
 * position, velocity, resources and sound settings.
 */
final class SaveState {
	int slotA;
	int slotB;
	int slotC;
	int slotD;
	int slotE;
	int valuesF[] = new int[8];
	int valuesG[] = new int[8];
	
	int mode;
	int stage;
	int round;
	int checkpoint;
	short hero;
	short partner;
	short pet;
	short mount;
	short skills[] = new short[6];
	short items[] = new short[5];
	short equips[] = new short[5];
	short mapId;
	
	int timers[] = new int[5];
	int posX;
	int posY;
	int velX;
	int velY;
	int hpLeft;
	int mpLeft;
	int cashLeft;
	int expLeft;
	
	boolean musicOn;
	boolean soundOn;
	boolean vibrate;
}
