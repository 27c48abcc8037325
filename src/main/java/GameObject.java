/*
 * Loads a game object from a byte record and draws its current animation frame. `load` reads 7
 * attribute shorts and some value shorts, then looks up `type`, `animId` and `kind` in the
 * `GameCanvas` type tables using `attributes[0]`. `updateAll` binds animations and prepares the
 * current level's object lists. For dynamic objects it copies position, limits and sprite size
 * from the object whose `attributes[1]` matches a stored id. `paint` draws visible type 3 objects,
 * shifted by `computeOffset` and advanced by `updateAnimationFrame`. The flag word `attributes[6]`
 * can be saved to and restored from `savedFlags` one byte at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject
{
	public byte type;
	public short animId;
	private byte kind;
	public Animation animation;
	private short frame;
	private short frameTimer;
	public int index;
	public boolean active;
	private boolean initialized;
	private short[] attributes;
	private short[] values;
	
	public GameObject()
	{
		initialized = false;
		frameTimer = 255;
	}
	
	/**
	 * Reads a little-endian unsigned 16-bit value: bytes 0x34, 0x12 give 0x1234. Callers cast the
	 * result to short, so values above 32767 become negative.
	 */
	private static int readShort ( byte[] data, int offset )
	{
		return ( data[offset] & 0xFF ) + ( ( data[offset + 1] & 0xFF ) << 8 );
	}
	
	final short getAttribute ( int attrIndex )
	{
		return attributes[attrIndex];
	}
	
	final short getValue ( int valIndex )
	{
		return values[valIndex];
	}
	
	final void setAttribute ( int attrIndex, int val )
	{
		attributes[attrIndex] = (short) val;
	}
	
	private void setValue ( int valIndex, int val )
	{
		values[valIndex] = (short) val;
	}
	
	final boolean isTypeThree()
	{
		if ( type == 3 )
			return true;
		return false;
	}
	
	final boolean isTypeOne()
	{
		if ( type == 1 )
			return true;
		return false;
	}
	
	/**
	 * Tests bit 0x2 of the flag word `attributes[6]`.
	 */
	final boolean isFlagSet()
	{
		if ( ( attributes[6] & 0x2 ) != 0 )
			return true;
		return false;
	}
	
	/**
	 * Keeps any existing arrays and only allocates the missing ones.
	 */
	final void allocArrays()
	{
		if ( attributes == null )
			attributes = new short[7];
		if ( values == null )
			values = new short[13];
	}
	
	/**
	 * The record is a count byte, 7 attribute shorts, then count-7 value shorts, and the method
	 * returns the bytes consumed. For example, count 10 consumes 1 + 20 = 21 bytes.
	 */
	final int load ( byte[] data, int pos )
	{
		int start = pos;
		if ( attributes == null )
			attributes = new short[7];
		byte count = (byte) data[pos++];
		for ( int i = 0; i < 7; ++i )
		{
			attributes[i] = (short) readShort ( data, pos );
			pos += 2;
		}
		int extra = count - 7;
		// A type table entry starts at `typeIndexTable[attributes[0]]`. Offset +0 is the animation
		// id, +1 is the type 4 value for attribute 5, +2 is the type and +3 is the kind.
		type = (byte) GameCanvas.typeTable[GameCanvas.typeIndexTable[attributes[0]] + 2];
		animId = (short) GameCanvas.typeTable[GameCanvas.typeIndexTable[attributes[0]] + 0];
		kind = (byte) GameCanvas.typeTable[GameCanvas.typeIndexTable[attributes[0]] + 3];
		if ( values == null )
			values = new short[extra + ((type == 1) ? 1 : 0)];
		for ( int j = 0; j < extra; ++j )
		{
			values[j] = (short) readShort ( data, pos );
			pos += 2;
		}
		if ( type == 4 )
			setAttribute ( 5, GameCanvas.typeTable[GameCanvas.typeIndexTable[attributes[0]] + 1] );
		resetFrame();
		return pos - start;
	}
	
	public static void updateAll()
	{
		GameObject obj = null;
		// Sets every loaded object's index and binds an animation to type 3 objects. These objects
		// are not marked initialized here.
		for ( int i = 0; i < GameCanvas.objects[GameCanvas.currentLevel].length; ++i )
		{
			if ( GameCanvas.objects[GameCanvas.currentLevel][i] != null && !GameCanvas.objects[GameCanvas.currentLevel][i].initialized )
			{
				obj = GameCanvas.objects[GameCanvas.currentLevel][i];
				obj.index = i;
				if ( obj.type == 3 )
				{
					short spriteId;
					// the high bit selects the special animation set
					if ( ( ( spriteId = obj.animId ) & 0x80 ) != 0 )
						obj.animation = GameCanvas.specialAnims[spriteId & 0x7F];
					else
						obj.animation = GameCanvas.animations[spriteId];
				}
			}
		}
		for ( int k = 0; k < GameCanvas.dynamicObjects[GameCanvas.currentLevel].length; ++k )
		{
			if ( GameCanvas.dynamicObjects[GameCanvas.currentLevel][k] != null && !GameCanvas.dynamicObjects[GameCanvas.currentLevel][k].initialized )
			{
				if ( ( obj = GameCanvas.dynamicObjects[GameCanvas.currentLevel][k] ).active )
				{
					// Shifts the old values up by five into a 12-slot array (old 0..6 land in
					// 5..11). Old entry 6 is the id of the object to copy from.
					short[] temp = new short[obj.values.length];
					for ( int i2 = 0; i2 < obj.values.length; ++i2 )
						temp[i2] = obj.values[i2];
					obj.values = new short[12];
					for ( int l = 0; l + 5 < obj.values.length; ++l )
						obj.values[l + 5] = temp[l];
					GameObject referenced = findById ( temp[6] );
					obj.setAttribute ( 2, referenced.attributes[2] );
					obj.setAttribute ( 3, referenced.attributes[3] );
					obj.setValue ( 0, referenced.values[0] );
					obj.setValue ( 1, referenced.values[1] );
					obj.setValue ( 2, referenced.values[2] );
					// `setAnimation` fills `spriteSize` for the referenced object's animation, so
					// slots 3 and 4 take that object's sprite size entries.
					GameCanvas.setAnimation ( referenced.animation, referenced.attributes[5], 0 );
					obj.setValue ( 3, GameCanvas.spriteSize[2] );
					obj.setValue ( 4, GameCanvas.spriteSize[3] );
					obj.setValue ( 11, temp[6] );
				}
				else
					obj.setValue ( 11, -1 );
				// Only dynamic objects are marked, so each is rebuilt once. A second shift would
				// otherwise corrupt its values.
				obj.initialized = true;
			}
		}
	}
	
	/**
	 * Returns the first object of the current level whose `attributes[1]` equals id, or null if
	 * there is none.
	 */
	public static GameObject findById ( int id )
	{
		for ( int i = 0; i < GameCanvas.objects[GameCanvas.currentLevel].length; ++i )
		{
			if ( GameCanvas.objects[GameCanvas.currentLevel][i].attributes[1] == id )
				return GameCanvas.objects[GameCanvas.currentLevel][i];
		}
		return null;
	}
	
	/**
	 * Returns a position in `dynamicObjects`, not an object, or -1 if nothing matches.
	 */
	public static int indexOfById ( int id )
	{
		for ( int i = 0; i < GameCanvas.dynamicObjects[GameCanvas.currentLevel].length; ++i )
		{
			if ( GameCanvas.dynamicObjects[GameCanvas.currentLevel][i].attributes[1] == id )
				return i;
		}
		return -1;
	}
	
	/**
	 * Stores only the low 8 bits of the flags. Returning the next position lets calls chain across
	 * objects.
	 */
	final int saveFlags ( int pos )
	{
		GameCanvas.savedFlags[pos] = (byte) attributes[6];
		return pos + 1;
	}
	
	final int loadFlags ( int pos )
	{
		setAttribute ( 6, GameCanvas.savedFlags[pos] );
		return pos + 1;
	}
	
	/**
	 * The base is `screenHeight - barHeight/2`; with zero speed it is returned unscaled. For
	 * example, height 128 and bar 20 give 118, and speed 50 scales that to 118*150/100 = 177. The
	 * result is then clamped inside the left/right limits, unless the two limits are equal. With
	 * `xPos` 40, limits 0..100 and width 20, the upper bound is 40, so 177 becomes 40. Types other
	 * than 1, 2 and 3 return 0.
	 */
	final int computeOffset()
	{
		int result = 0;
		int scaledHeight = GameCanvas.screenHeight - ( GameCanvas.barHeight >> 1 );
		if ( type == 3 )
		{
			short speed;
			if ( ( speed = values[0] ) == 0 )
				return scaledHeight;
			short animFrame = attributes[5];
			short xPos = attributes[2];
			GameCanvas.setAnimation ( animation, animFrame, 0 );
			result = scaledHeight * ( 100 + speed ) / 100;
			short limitLeft = values[1];
			short limitRight = values[2];
			if ( limitLeft != limitRight )
			{
				if ( result < limitLeft - xPos && xPos >= limitLeft )
					result = limitLeft - xPos;
				if ( result > limitRight - GameCanvas.spriteSize[2] - xPos && xPos + GameCanvas.spriteSize[2] <= limitRight )
					result = limitRight - GameCanvas.spriteSize[2] - xPos;
			}
		}
		else if ( type == 1 || type == 2 )
		{
			short speed;
			if ( ( speed = values[0] ) == 0 )
				return scaledHeight;
			short xPos = attributes[2];
			// Types 1 and 2 use `values[3]` as their width, where type 3 uses the animation's
			// sprite width.
			short length = values[3];
			result = scaledHeight * ( 100 + speed ) / 100;
			short limitLeft = values[1];
			short limitRight = values[2];
			if ( limitLeft != limitRight )
			{
				if ( result < limitLeft - xPos && xPos >= limitLeft )
					result = limitLeft - xPos;
				if ( result > limitRight - length - xPos && xPos + length <= limitRight )
					result = limitRight - length - xPos;
			}
		}
		return result;
	}
	
	final void paint ( Graphics g, int bg )
	{
		// Bit 0x4 of the flags gates all drawing.
		if ( ( attributes[6] & 0x4 ) == 0x0 )
			return;
		if ( type != 1 && type != 2 )
		{
			if ( type == 4 )
			{
				// Type 4 only shows the loading screen, and only once the level's data and image
				// both exist.
				if ( GameCanvas.levelData[GameCanvas.currentLevel] == null || GameCanvas.levelImages[GameCanvas.currentLevel] == null )
					return;
				GameCanvas.setLoading ( true );
				GameCanvas.drawLoading();
			}
			else if ( type == 3 )
			{
				short spriteId = animId;
				short animIdx = attributes[5];
				GameCanvas.setAnimation ( animation, animIdx, 0 );
				boolean flipX = false;
				short event = 0;
				short soundId = 0;
				int xPos = 0;
				int yPos = 0;
				flipX = ( ( attributes[6] & 0x1 ) != 0x0 );
				soundId = values[5];
				event = values[4];
				int xOff = 0;
				int yOff = 0;
				xPos = attributes[2];
				yPos = attributes[3];
				int comboLimit = 0;
				// In the non-kind-1 branch, `yPos` becomes `screenBottom + yPos - (screenBottom -
				// 13)`, i.e. `yPos + 13`. Both branches therefore add 13, but only kind 1 skips
				// the horizontal offset.
				int screenLimit = GameCanvas.screenBottom - 13;
				if ( kind != 1 )
				{
					xPos -= computeOffset();
					yPos = GameCanvas.screenBottom + yPos - screenLimit;
				}
				else
					yPos += 13;
				// Events 0 and 11 redraw background layer 1. Any other event clips to `clipRect`
				// instead.
				if ( event != 0 && event != 11 )
					g.setClip ( GameCanvas.clipRect[0], GameCanvas.clipRect[1], GameCanvas.clipRect[2], GameCanvas.clipRect[3] );
				else
					GameCanvas.drawBackground ( g, 1 );
				Animation anim;
				GameCanvas.setAnimation ( anim = ( ( ( spriteId & 0x80 ) != 0 ) ? GameCanvas.specialAnims[spriteId & 0x7F] : GameCanvas.animations[spriteId] ),animIdx,0);
				// Culls objects outside x 0..96. This returns before the frame update, so
				// off-screen objects do not animate.
				if ( xPos > 96 || xPos + GameCanvas.spriteSize[2] < 0 )
					return;
				anim.setSpeed ( values[3] );
				// `values[5]` selects the end-of-animation behaviour, and mode 1 freezes
				// advancing. At the end, modes 4 and 16 trigger an event and modes 2, 16 and 32
				// restart. Any mode except 2 switches to mode 1 and sends code 261.
				if ( !GameCanvas.skipAnimation && soundId != 1 && !GameCanvas.freezeFrames )
				{
					if ( updateAnimationFrame() )
					{
						boolean endOfAnim = false;
						if ( soundId == 4 || soundId == 16 )
							GameCanvas.triggerEvent ( this.index, 0, attributes[1] );
						if ( soundId == 2 || soundId == 16 || soundId == 32 )
							resetFrame();
						if ( soundId != 2 )
						{
							endOfAnim = true;
							setValue ( 5, 1 );
						}
						if ( endOfAnim )
							GameCanvas.handleCode ( 261 );
					}
				}
				// A flipped sprite is drawn from its right edge, so x moves right by the sprite
				// width.
				if ( ( attributes[6] & 0x1 ) != 0x0 )
					xPos += GameCanvas.spriteSize[2];
				anim.draw ( g, animIdx, frame, xPos, yPos, flipX ? 1 : 0, 0, 0 );
			}
		}
	}
	
	
	
	private void resetFrame()
	{
		frame = 0;
		frameTimer = 0;
	}
	
	/**
	 * Counts ticks in `frameTimer` and moves to the next frame once the frame's duration is
	 * reached. When it passes the last frame, it clamps to that frame, sets the timer to 255 and
	 * returns true. While the timer stays at 255, later calls report the end again until
	 * `resetFrame` runs.
	 */
	private boolean updateAnimationFrame()
	{
		if ( animation == null )
			return false;
		short animId = attributes[5];
		int ticksPerFrame = animation.frameDuration ( animId, frame );
		if ( frameTimer >= ticksPerFrame )
		{
			frame++;
			frameTimer = 0;
			int frameCount = animation.frameCount ( animId );
			if ( frame >= frameCount )
			{
				frame = (short) ( frameCount - 1 );
				frameTimer = 255;
				return true;
			}
			// Counts the advancing tick itself, so the new frame starts with the timer at 1.
			frameTimer++;
		}
		else
		{
			frameTimer++;
		}
		return false;
	}
}
