import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIV extends MIDlet
{
	public final void startApp ()
	{
		GameCanvas.app = this;
		// Canvas and thread are created once; later resumes reuse them.
		if ( GameCanvas.canvas == null )
		{
			new GameCanvas();
			Display.getDisplay ( this ).setCurrent ( GameCanvas.canvas );
		}
		if ( GameCanvas.thread == null )
		{
			GameCanvas.thread = new Thread ( GameCanvas.canvas );
			GameCanvas.thread.start();
		}
		// Only a resume after pauseApp switches to state 7.
		if ( GameCanvas.paused )
		{
			GameCanvas.changeState ( GameCanvas.state, 7 );
			GameCanvas.paused = false;
		}
	}
	
	public final void pauseApp ()
	{
		// The flag keeps repeated pause calls from changing state twice.
		if ( !GameCanvas.paused )
		{
			System.out.println ( "PAUSEDAPP" );
			GameCanvas.paused = true;
			GameCanvas.changeState ( GameCanvas.state, 6 );
		}
	}
	
	public final void destroyApp ( boolean unconditional )
	{
		Display.getDisplay ( this ).setCurrent ( null );
		notifyDestroyed();
	}
}
