/*
 * Keeps at most one loaded sound together with its id. `playSound` reuses it for the same id;
 * otherwise it releases it and builds a new one from `GameCanvas` data. Exceptions are caught and
 * ignored.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer
{
	private static Sound sound;
	/**
	 * -1 means no sound is loaded.
	 */
	private static int soundId = -1;
	public static boolean soundEnabled;
	
	public static void releaseSound()
	{
		if ( sound != null )
		{
			sound.release();
			sound = null;
			soundId = -1;
		}
	}
	
	public static void playSound ( int id )
	{
		if ( id < 0 )
			return;
		try
		{
			if ( soundEnabled )
			{
				if ( id != soundId )
					releaseSound();
				if ( sound == null )
				{
					int index = id;
					if ( id >= 0 && index != soundId )
					{
						try
						{
							byte[] data;
							// If the first fetch returns nothing, it shows a loading indicator
							// around a second fetch.
							if ( ( data = GameCanvas.getSoundData ( index ) ) == null )
							{
								GameCanvas.showLoading ( 10 );
								data = GameCanvas.getSoundData ( index );
								GameCanvas.hideLoading();
							}
							if ( data != null )
							{
								sound = new Sound ( data, 1 );
								soundId = index;
							}
						}
						catch ( Exception ex ) {}
					}
				}
				sound.play ( 1 );
			}
		}
		catch ( Exception ex ) {}
	}
	
	public static void stopSound()
	{
		try
		{
			if ( sound != null )
				sound.stop();
		}
		catch ( Exception ex ) 
		{
			
		}
	}
}
