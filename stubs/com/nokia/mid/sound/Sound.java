package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound device, which no registry serves. It keeps the tune's data
 * and whether it is playing, and plays nothing.
 */
public class Sound
{
	private byte[] data;
	private int type;
	private boolean playing;

	public Sound ( byte[] data, int type )
	{
		this.data = data;
		this.type = type;
	}

	public void play ( int loops )
	{
		// Plays nothing and ignores loops, whereas Nokia's Sound plays the tune.
		playing = data != null;
	}

	public void stop ()
	{
		playing = false;
	}

	public void release ()
	{
		stop();
		data = null;
	}
}
