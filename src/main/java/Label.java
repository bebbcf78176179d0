/**
 * A text string anchored at a screen position; the int coordinates are narrowed to short.
 */
final class Label {
	// Members
	//...................................
	
	public Label (int co1, int co2, String t)	{
		// Values outside the short range wrap; for example, 40000 becomes -25536.
		xPos  = (short)co1;
	    yPos = (short)co2;
	    text    = t;
	}
	
	short xPos;
	short yPos;
	String text;
}
