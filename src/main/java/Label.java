/**
 * Holds a caption and its position; the constructor narrows x and y to short, so values outside
 * the short range wrap.
 */
final class Label {
	// Members
	//...................................
	
	public Label (int x, int y, String caption)	{
		xPos  = (short)x;
	    yPos = (short)y;
	    text    = caption;
	}
	
	short xPos;
	short yPos;
	String text;
}
