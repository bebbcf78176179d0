/**
 * Timers, HUD and transition state.
 */
final class Counter {
	int castFlag;
	int locked;
	int slowMotion;
	int zoomFlag;
	/**
	 * In a tutorial lesson it counts steps (walk ticks or dashes) or takes param at the skill
	 * page; the lesson ends at param.
	 */
	int fadeTimer;
	int phase;
	/**
	 * newGame and enterField set it to 8 when the hero is sent to his map.
	 */
	int transitionTimer;
	int introStep;
	int anchorX, anchorY;
	int moveStep;
	int dashCooldown;
	int busyTimer;
	int pauseCount;
	int dialogState;
	int itemDelay;
	int messageTimer;
	String messageText;
	String messageTitle;
	int hintId, hintMode, hintTimer;
	int effectFrame, effectLength;
	int auraCount, auraMode;
	int deathFlag;
	int cameraSpeed = 8;
	int waitTimer;
	int frozen;
	int overlayMode;
	int panelTarget, panelValue;
	int menuIndex, menuScroll;
	int popupCount;
	int[] popupTimers = new int[3];
	short[] popupItems = new short[3];
	String[] popupTexts = new String[3];
	int[] actorFrames = new int[8];
	int[] actorFrameCounts = new int[8];
}
