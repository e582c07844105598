package IxdeVik;

import static IxdeVik.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** Drives a skirmish through the real menus, and watches for the faults that onPaint swallows. */
final class Skirmish
{
	/** What the game printed: onPaint prints every exception it catches. */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static GameScreen game;

	/** Starts the MIDlet, watching System.out, and waits for the main menu. */
	static GameScreen launch() throws Exception
	{
		PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			@Override
			public void write(int b)
			{
				write(new byte[] {(byte)b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				synchronized (printed)
				{
					printed.write(b, off, len);
				}
				out.write(b, off, len);
			}
		}, true));
		try
		{
			game = start();
		}
		catch (AssertionError slow)
		{
			// on a loaded machine the host can take longer to start than start() waits
			waitLong("the game starts", 60, () -> com.jalvirel.mad.GameApp.canvas != null && IxdeVik_2.initialized);
			game = (GameScreen)get(com.jalvirel.mad.GameApp.canvas, "app");
		}
		waitFor("the main menu", () -> state() == 4 && (Integer)get(game, "currentScene") == 0);
		return game;
	}

	/** Main menu -> game type (or from the game type scene) (skirmish) -> difficulty -> start, then waits for play. */
	static void startSkirmish(int difficulty) throws Exception
	{
		waitFor("the main menu or the game type scene", () -> state() == 4
			&& (Integer)get(game, "currentScene") <= 1 && (Integer)get(game, "animTick") > 10);
		if ((Integer)get(game, "currentScene") == 0)
		{
			press(FIRE);
		}
		waitFor("the game type scene", () -> state() == 4 && (Integer)get(game, "currentScene") == 1);
		frames(12);
		press(RIGHT);
		press(FIRE);
		waitFor("the difficulty scene", () -> state() == 4 && (Integer)get(game, "currentScene") == 10);
		frames(12);
		for (int i = 1; i < difficulty; i++)
		{
			press(RIGHT);
		}
		for (int i = 1; i > difficulty; i--)
		{
			press(LEFT);
		}
		press(FIRE);
		waitFor("the loading screen", () -> state() == 11);
		// the loading title, and the progress bar: filled in yellow, the rest in red
		assertEquals(new TextTable(79, 0).getString(0), get(game, "hintTop"));
		waitFor("the progress bar", () -> {
			java.awt.image.BufferedImage s = screen();
			java.util.Set<Integer> colours = new java.util.HashSet<>();
			for (int y = 0; y < s.getHeight(); y++)
			{
				colours.add(s.getRGB(9, y) & 0xFFFFFF);
				colours.add(s.getRGB(s.getWidth() - 16, y) & 0xFFFFFF);
			}
			return colours.contains(0xF8F800) && colours.contains(0xF80000);
		});
		// The generator takes one step a frame, about 280 frames.
		waitLong("the skirmish enters play", 60, () -> state() == 6);
		assertEquals(difficulty, ((Byte)get(game, "difficulty")).intValue());
	}

	/**
	 * Presses a key until something happens, as a player would: a press made while the top bar is
	 * being redrawn (state 8) is not seen by the game.
	 */
	static void pressUntil(int key, String what, java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 5 && !condition.getAsBoolean(); i++)
		{
			press(key);
			for (int f = 0; f < 10 && !condition.getAsBoolean(); f++)
			{
				frames(1);
			}
		}
		waitFor(what, condition);
	}

	/** Waits for what takes longer than GameHarness.waitFor allows: walks, gathering. */
	static void waitLong(String what, int seconds, java.util.function.BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static int state()
	{
		return (Integer)get(game, "currentState");
	}

	static int[] stats(int player)
	{
		return ((int[][])get(game, "playerStats"))[player];
	}

	/** Waits for n painted frames. */
	static void frames(int n) throws InterruptedException
	{
		int from = (Integer)get(game, "frameCounter2");
		waitFor(n + " frames", () -> (Integer)get(game, "frameCounter2") >= from + n);
	}

	/** Fails if onPaint caught an exception, or a shown text is "bug" or "null", since the last call. */
	static void assertNoFault()
	{
		String out;
		synchronized (printed)
		{
			out = printed.toString();
			printed.reset();
		}
		assertFalse("the game printed a fault:\n" + out, out.contains("Exception") || out.contains("Error"));
		for (String field : new String[] {"caption", "hintTop", "hintBottom"})
		{
			Object text = get(game, field);
			assertFalse(field + " shows " + text, text != null && (text.toString().contains("null")
				|| text.toString().equals("bug")));
		}
	}

	/** The screen as the host shows it. */
	static java.awt.image.BufferedImage screen()
	{
		return (java.awt.image.BufferedImage)((J2SEMutableImage)((DeviceDisplayImpl)DeviceFactory.getDevice()
			.getDeviceDisplay()).getDisplayImage()).getImage();
	}

	/** Puts the cursor on a tile. The test sets the cursor, where keys would take many frames. */
	static void cursorTo(int x, int y) throws InterruptedException
	{
		game.dirX = x;
		game.dirY = y;
		waitFor("the cursor on " + x + "," + y, () -> (Integer)get(game, "cursorTile") == x + (y << 6));
	}

	/** Tile x of a packed position x << 8 | y. */
	static int x(int pos)
	{
		return pos >> 8 & 0xFF;
	}

	static int y(int pos)
	{
		return pos & 0xFF;
	}
}
