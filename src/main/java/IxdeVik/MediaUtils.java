package IxdeVik;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.jalvirel.mad.ResourcePack;

import javax.microedition.lcdui.Image;

/** Provides static utility functions used by the game.
 * Methods defined here are methods that are required globally throughout
 * the MIDlet. These methods do not require explicit object instances; they can be
 * used statically.
 */
public final class MediaUtils implements SoundListener
{
	/** Flag indicating if the game is currently muted or not. */
	public static boolean muted = false;
	
	/** Flag indicating whether the game is paused or not. */
	public static boolean paused = false;
	
	/** Flag indicating whether sound is allowed on the device or not. */
	public static boolean soundAllowed = true;
	
	/** Flag indicating if sound has started successfully and is ready to be played or not. */
	public static boolean ready = false;
	
	/** Table of sine values, loaded from the resources. */
	static int[] sineTable;
	
	/** Flag indicating whether sounds are played or not. */
	static boolean soundEnabled;
	
	/** Bytes used in decoding the image. */
	static byte[] inputBytes;
	
	/** Bit position in bytes used in decoding the image. */
	static int bitPos;
	
	/** CRC32 Hash code table. */
	static long[] crcTable;
	
	/** Colour conversion table. Array consisting of original/converted pairs of colour values,
     * with a value of -1 indicating the end of the array.
     */
    static int[] colorMap = new int[]
    {
        9471, 16720896, 28159, 16739584, 6993663, 16758123, 5415423, 16753489, 3248639, 16748598,
        1605119, 16743963, 27135, 16739072, 24063, 16735488, 19711, 16727808, 15615, 16723968, 12543, 16720128,
        8447, 14491904, 8414, 12198144, 8381, 9969920, 8348, 7676160, 8307, 5382400, 8274, 5382400,
        -1 // end
    };	
	
	
	/** Initializes sine table from data in resources. */
	static void initSineTable()
	{
		byte[] t = ResourcePack.getRawData(12);
		int c = t.length >> 1;
		sineTable = new int[c];
		for (int i = 0; i < c; i++)
		{
			// Each entry is two bytes, high byte first, read as an unsigned value 0..65535, so the
			// table must hold at least 513 entries for sine to index 512.
			sineTable[i] = (t[i << 1] << 8) + (t[(i << 1) + 1] & 0xff) & 0xffff;
		}
	}
	
	
	/** Retrieves the cosine of an angle.
	 *
	 * @param i Angle to retrieve the cosine of
	 * @return The cosine of the specified angle
	 */
	static int cosine(int i)
	{
		// 512 units is a quarter turn, so cos(a) = sin(a + 512) in this 2048 unit circle.
		return sine(i + 512);
	}

	/** Retrieves the sine of an angle.
	 *
	 * @param i Angle to retrieve the sine of
	 * @return The sine of the specified angle
	 */
	static int sine(int i)
	{
		// Only the first quarter is stored; the other three quarters are built by mirroring and
		// negating it.
		i &= 2047;
		if (i < 1024)
		{
			if (i < 512)
			{
				return sineTable[i];
			}
			else
			{
				return sineTable[1024 - i];
			}
		}
		else if (i < 1536)
		{
			return -(sineTable[i - 1024]);
		}
		else
		{
			return -(sineTable[2048 - i]);
		}
    }
	
	/** Returns the absolute value of an integer.
	 * @param i The value.
	 * @return The absolute value of i.
	 */
	static int absValue(int i)
	{
		if(i < 0)
		{
			return -i;
		}
		else
		{
			return i;
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Sound Listener Implementation
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Sound object for playing audio. */
	private static Sound sound;

	/** Data used to store current sound. */
	private static byte[] soundData;
	
	/** Indicates the state of the sound has changed. */
	public final void soundStateChanged(Sound s, int i)
	{
		switch (i)
		{
		case 1:
			// Event code 1 releases the sound, so the static sound field is cleared as soon as
			// this callback fires.
			sound.release();
			sound = null;
			break;
		default:
			break;
		}
	} 
	
	/** Immediately stops the current audio clip playing. */
	public static void stopSound()
	{
		if (sound != null)
		{
			sound.stop();
		}
	}
	
	/** Plays sound marked by specified resource ID, if sound is enabled.
	 * @param id Resource ID of the sound to play.
	 * @return Boolean indicating whether playing succeeded or not.
	 */
	public static boolean playSound(int id)
	{
		try
		{
			if (soundEnabled)
			{
				soundData = ResourcePack.getRawData(id);
				if (sound != null)
				{
					sound.release();
				}
				sound = new Sound(soundData, 1);
				if (sound != null)
				{
					sound.play(1);
				}
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Other
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Creates a PNG image from the specified packed data byte array.
	 * @param data The image data.
	 * @param p Index of the colour section to use.
	 * @param q Colour transform mode.
	 * @return The image.
	 */
	public static Image decodeImage(byte[] data, int p, int q)
	{
		if(data == null)
		{
			return null;
		}
		// A one byte resource is treated as no image.
		if(data.length == 1)
		{
			return null;
		}
		if(crcTable == null)
		{
			initCrcTable();
		}
		bitPos = 0;
		
		inputBytes = data;
		
		// bit depth
		int bitDepth = readBitsAdvance(8) + 1;
		
		// number of colour sections
		int sectionCount = readBitsAdvance(8) + 1;
		
		// width
		int frameWidth = readBitsAdvance(16) + 1;
		
		// height
		int frameHeight = readBitsAdvance(16) + 1;
		
		// the palette
		int numColors = readBitsAdvance(8) + 1;
		
		int[] argb = new int[numColors];
		int transparency = 0;
		int transparentIndex = -1;
		
		for(int c = 0; c < sectionCount; c++)
		{
			if(p == c) // the requested colour section
			{
				// colour encoding of the entries
				int colorFormat = readBitsAdvance(4);
				
				// transparency
				transparency = readBitsAdvance(4);
				
				if(transparency == 1)
				{
					transparentIndex = readBitsAdvance(8);
				}
				
				// read the palette entries
				for(int i = 0; i < numColors; i++)
				{
					int rawColor = readBitsAdvance((1 + colorFormat) << 3);
					
					argb[i] = toRgb(rawColor, colorFormat);
				}
			}
			else // skip the other colour sections
			{
				int colorFormat = readBitsAdvance(4);
				if(readBitsAdvance(4) == 1)
				{
					skipBits(8);
				}
				// Each skipped section still needs its format nibble to find out how many bytes
				// per colour it holds.
				skipBytes(numColors * (1 + colorFormat));
			}
		}
		
		// mode
		switch(q)
		{
		case 0:
		default:
			break;
		case 1:
			for(int i = 0; i < numColors; i++)
			{
				for(int t = 0; colorMap[t] >= 0; t += 2)
				{
					if(argb[i] == colorMap[t])
					{
						argb[i] = colorMap[t + 1];
					}
				}
			}
			break;
		case 2:
			// Modes 2 to 4 start at entry 1, so palette entry 0 keeps its colour.
			for(int i = 1; i < numColors; i++)
			{
				int c = argb[i];
				int r = c & 0xFF;
				int g = ((c & 0xFF00) >> 8);
				int b = ((c & 0xFF0000) >> 16);

				// The weights 1, 6 and 3 add up to 10, so dividing by 16 gives a darker grey,
				// while mode 4 divides by 10 to keep full brightness in one channel.
				int a = (r + g * 6 + b * 3) / 16;
				argb[i] = (a << 16) | (a << 8) | (a);
			}
			break;
		case 3:
			for(int i = 1; i < numColors; i++)
			{
				argb[i] = 0xFFFFFF;
			}
			break;
		case 4:
			for(int i = 1; i < numColors; i++)
			{
				int c = argb[i];
				int r = c & 0xFF;
				int g = ((c & 0xFF00) >> 8);
				int b = ((c & 0xFF0000) >> 16);

				int a = (r + g * 6 + b * 3) / 10;
				argb[i] = a << 16;
			}
			break;
		}
		
		// length of the compressed pixel data
		int dataLength = readBitsAdvance(16);
		
		byte[] pixelData = readBytes(dataLength);
		if(pixelData == null)
		{
			return null;
		}
		
		byte[] imageData;
		
		// PNG signature
		writeBits(imageData = new byte[69 + transparency * (12 + transparentIndex + 1) + numColors * 3 + dataLength], 0, 32, -1991225785);
		writeBits(imageData, 32, 32, 218765834); 
		// IHDR chunk
		writeBits(imageData, 64, 32, 13);
		writeBits(imageData, 96, 32, 1229472850);
		writeBits(imageData, 128, 32, frameWidth);
		writeBits(imageData, 160, 32, frameHeight);
		writeBits(imageData, 192, 8, bitDepth);
		// These four bytes hold colour type 3, meaning indexed colour, followed by zero
		// compression, filter and interlace bytes.
		writeBits(imageData, 200, 32, 50331648);
		// The CRC covers the chunk type and data, bytes 12 to 28, and excludes the length field.
		writeBits(imageData, 232, 32, crc32(imageData, 12, 29)); 
		// PLTE chunk
		writeBits(imageData, 264, 32, numColors * 3);
		writeBits(imageData, 296, 32, 1347179589);
		for(int c = 0; c < numColors; c++)
		{
			writeBits(imageData, 328 + (c * 24), 24, argb[c]);
		}
		writeBits(imageData, 264 + ((8 + numColors * 3) << 3), 32, crc32(imageData, 37, 41 + (numColors * 3)));
		int c = 264 + ((8 + (numColors * 3) + 4) << 3);

		if(transparency == 1)
		{
			// tRNS chunk
			writeBits(imageData, c, 32, transparentIndex + 1);
			writeBits(imageData, c + 32, 32, 1951551059);
			// Every palette entry before transparentIndex is opaque and the entry at
			// transparentIndex is fully transparent; entries after it default to opaque in PNG.
			for(int i = 0; i < transparentIndex; i++)
			{
				writeBits(imageData, c + 64 + (i << 3), 8, 255);
			}
			writeBits(imageData, c + 64 + (transparentIndex << 3), 8, 0);
			writeBits(imageData, c + ((8 + (transparentIndex + 1)) << 3), 32, crc32(imageData, (c >> 3) + 4, (c >> 3) + 4 + 4 + (transparentIndex + 1)));
			c += ((8 + (transparentIndex + 1)) + 4) << 3;
		}
		// IDAT chunk
		writeBits(imageData, c, 32, dataLength);
		writeBits(imageData, c + 32, 32, 1229209940);
		for(int i = 0; i < dataLength; i++)
		{
			writeBits(imageData, c + 64 + (i << 3), 8, pixelData[i]);
		}
		writeBits(imageData, c + ((8 + dataLength) << 3), 32, crc32(imageData, (c >> 3) + 4, (c >> 3) + 4 + 4 + dataLength));
		c += ((8 + dataLength) + 4) << 3;
		writeBits(imageData, c, 32, 0); // IEND has no data
		writeBits(imageData, c + 32, 32, 1229278788);
		writeBits(imageData, c + 64, 32, crc32(imageData, (c >> 3) + 4, (c >> 3) + 4 + 4 + 0));

		inputBytes = null;
		return Image.createImage(imageData, 0, imageData.length);
	}
	
	/** Converts the colour from the specified format to an RGB value.
	 * @param c The packed colour.
	 * @param t The format: 0 for 3-3-2 bits, 1 for 5-6-5 bits, otherwise already RGB.
	 * @return The RGB value.
	 */
	private static int toRgb(int c, int t)
	{
		int r;
		int g;
		int b;
		switch(t)
		{
		case 0:
			r = ((c >> 5) * 255) / 7;
			g = (((c >> 2) & 7) * 255) / 7;
			b = ((c & 3) * 255) / 3;
			break;
		case 1:
			r = ((c >> 11) * 255) / 31;
			g = (((c >> 5) & 63) * 255) / 63;
			b = ((c & 31) * 255) / 31;
			break;
		default:
			return c;
		}
		return (r << 16) | (g << 8) | b;
	}
	
	private static void initCrcTable()
	{
		crcTable = new long[256];

		for (int n = 0; n < 256; n++)
		{
			long c = (long) n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1) == 1)
				{
					c = (0xEDB88320L) ^ (c >> 1);
				}
				else
				{
					c = c >> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	/** Computes the CRC32 of the bytes from off up to, but not including, end. */
	private static int crc32(byte[] buf, int off, int end)
	{
		long crc = 0xFFFFFFFFL;
		for (int n = off; n < end; n++)
		{
			// The table is built with the reflected polynomial, so bytes go in least significant
			// bit first, as PNG's CRC32 requires.
			crc = crcTable[(int) ((crc ^ buf[n]) & 0xFF)] ^ (crc >> 8);
		}
		crc ^= 0xFFFFFFFFL;
		return (int) crc;
	}
	
	/** Reads the specific number of bits in the byte array, starting at the specified bit offset.
	 * @param buf The byte array.
	 * @param off Start bit offset.
	 * @param len Number of bits to retrieve.
	 * @return the int value of the bits retrieved.
	 */
	private static int readBits(byte[] buf, int off, int len)
	{
		int r = 0;
		// When both offset and length are byte aligned the value is built a whole byte at a time;
		// otherwise it is read bit by bit, most significant bit first.
		if (((off & 7) == 0) && ((len & 7) == 0))
		{
			int n = len >> 3;
			for (int i = 0; i < n; i++)
			{
				r = (r << 8) + (buf[off >> 3] & 255);;
				off += 8;
			}
		}
		else
		{
			for (int i= 1; i <= len; i++)
			{
				int c = off >> 3;
				r += ((buf[c] >> (7 - (off - (c << 3))) & 1) << (len - i));
				off++;
			}
		}
		return r;
	}
	
	/** Writes the specified value as a number of bits starting at the specified bit offset.
	 * @param buf The byte array.
	 * @param off Start bit offset.
	 * @param len Number of bits to write.
	 * @param v The value.
	 */
	private static void writeBits(byte[] buf, int off, int len, int v)
	{
		int j = 0;
		int mask = 0;
		j = off;
		mask = 1 << (len - 1);
		for (int i = 0; i < len; i++)
		{
			int byteIndex = j >> 3;
			// Bits are numbered from the high end of each byte, matching how readBits reads them.
			byte bit = (byte) (1 << (7 - (j - (byteIndex << 3))));
			if ((v & mask) == mask)
			{
				buf[byteIndex] |= bit;
			}
			else
			{
				buf[byteIndex] &= (byte) (-1 ^ bit);
			}
			v <<= 1;
			j++;
		}
	}
	
	/** Reads the specified amount of bits from the input byte array. */
    private static int readBitsAdvance(int noOfBits)
    {
        int value = readBits(inputBytes, bitPos, noOfBits);
        skipBits(noOfBits);
        return value;
    }

    /** Increases the current bit position by the specified amount of bits. */
    private static void skipBits(int noOfBits)
    {
        bitPos += noOfBits;
    }

    /** Increases the current bit position by the specified amount of bytes. */
    private static void skipBytes(int noOfBytes)
    {
        bitPos += (noOfBytes << 3);
    }

    /** Reads a byte value from the byte array. */
    private static byte readByte()
    {
        return (byte) (readBitsAdvance(8));
    }

    /** Gets the specified amount of bytes from the byte array. */
    private static byte[] readBytes(int length)
    {
        byte[] array = new byte[length];
        // When the position is byte aligned, the bytes are copied straight from the input.
        if ((bitPos & 7) == 0)
        {
            System.arraycopy(inputBytes, bitPos >> 3, array, 0, length);
            skipBytes(length);
        }
        else
        {
            for (int i = 0; i < length; i++)
            {
                inputBytes[i] = readByte();
            }
        }

        return array;
    }
}
