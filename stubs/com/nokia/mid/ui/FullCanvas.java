package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas that asks for full-screen mode, so the game draws over the whole display.
 */
public abstract class FullCanvas extends Canvas
{
	/**
	 * Lacks the soft-key code constants that Nokia's FullCanvas defines.
	 */
	protected FullCanvas ()
	{
		setFullScreenMode ( true );
	}
}
