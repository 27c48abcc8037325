/*
 * Connects the application lifecycle to `GameCanvas` state. Starting creates and shows the canvas
 * and launches its game thread, each only when missing. Resuming from pause applies action 7 to
 * the current state, and pausing applies action 6.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIV extends MIDlet
{
	public final void startApp ()
	{
		GameCanvas.midlet = this;
		if ( GameCanvas.instance == null )
		{
			new GameCanvas();
			Display.getDisplay ( this ).setCurrent ( GameCanvas.instance );
		}
		if ( GameCanvas.gameThread == null )
		{
			GameCanvas.gameThread = new Thread ( GameCanvas.instance );
			GameCanvas.gameThread.start();
		}
		if ( GameCanvas.paused )
		{
			GameCanvas.applyAction ( GameCanvas.stateIndex, 7 );
			GameCanvas.paused = false;
		}
	}
	
	public final void pauseApp ()
	{
		// The paused guard stops repeated pause calls from reapplying action 6.
		if ( !GameCanvas.paused )
		{
			System.out.println ( "PAUSEDAPP" );
			GameCanvas.paused = true;
			GameCanvas.applyAction ( GameCanvas.stateIndex, 6 );
		}
	}
	
	public final void destroyApp ( boolean unconditional )
	{
		Display.getDisplay ( this ).setCurrent ( null );
		notifyDestroyed();
	}
}
