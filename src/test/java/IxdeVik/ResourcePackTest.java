/*
 * Writes a small pack file, data49.res, into the res folder under the test class path root, then
 * reads each of its entries back through ResourcePack in mode 0.
 */
package IxdeVik;

import static org.junit.Assert.assertArrayEquals;

import com.jalvirel.mad.ResourcePack;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourcePackTest
{
	/** A pack of ids 0..2: id 0 = 01 02 03, id 1 empty, id 2 = AA BB. */
	@Test
	public void readsEachEntryOfAPack() throws Exception
	{
		File res = new File(ResourcePackTest.class.getResource("/").toURI().getPath(), "res");
		res.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(res, "data49.res")))
		{
			out.write(new byte[] {0, 0, 0, 0x21, 0, 0, 0, 0, 0, 0, 0, 0x14, 0, 0, 0, 0x1B, 0, 0, 0, 0x1F,
				0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 2, (byte)0xAA, (byte)0xBB});
		}
		ResourcePack.setMode(0);
		// Entries are read out of id order (2, then 0, then 1), so each lookup must stand alone,
		// and the empty entry 1 must come back as a zero-length array, not null.
		assertArrayEquals(new byte[] {(byte)0xAA, (byte)0xBB}, ResourcePack.readRawData(2, 49));
		assertArrayEquals(new byte[] {1, 2, 3}, ResourcePack.readRawData(0, 49));
		assertArrayEquals(new byte[0], ResourcePack.readRawData(1, 49));
	}
}
