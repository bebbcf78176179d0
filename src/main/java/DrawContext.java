/*
 * Bundles a Graphics target with a clipping rectangle and a current color for drawing code.
 */
import javax.microedition.lcdui.Graphics;

final class DrawContext {
	Graphics graphics;
	int clipX, clipY, clipWidth, clipHeight;    //clipping rect
	int color;
}
