import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gblade extends MIDlet {
	
	// Members
	//...................................
	private Display display;			//  display is the only instance for the user
	
	/* the canvas shown on the display */
	MainCanvas canvas = new MainCanvas(this);
	

	// Constructor
	//------------------------------------------
	public Gblade() {		//  default constructor
		// The canvas field initializer runs before this body, so the canvas already exists when it
		// is made current here.
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	} 
	
	/* called when the midlet is started or resumed */
	
	public void startApp() {
		// This can run again after every pause, so the canvas resume work must tolerate repeated
		// calls.
		canvas.showNotify();
	}
	
	/* called when the midlet is paused ( when the phone rings etc.) */
	
	public void pauseApp() {
		// Pause is forwarded to the canvas, so its per-frame work stops until startApp runs again.
		canvas.hideNotify();
	}
	
	/* called before the midlet is destroyed */
	
	public void destroyApp(boolean unconditional) {				
	}
	
}
