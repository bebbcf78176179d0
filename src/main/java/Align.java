import javax.microedition.lcdui.Graphics;

/**
 * Draw context: the graphics every draw goes to, the screen centre and the speed level
 * (100 = normal; above it the tick is lengthened, which gives the slow motion).
 */
final class Align {
	Graphics graphics;
	int x, y;
	int speed = 100;
}
