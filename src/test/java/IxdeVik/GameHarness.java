package IxdeVik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvirel.mad.GameApp;
import com.jalvirel.mad.GameView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the MIDlet in MicroEmulator's headless host inside the test's JVM and drives it. */
final class GameHarness
{
	/** MicroEmulator's key codes, and the game keys of the key table. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

	/** What System.out was given since the last check: onPaint prints every exception it catches. */
	private static final StringBuffer printed = new StringBuffer();

	/** Starts the MIDlet once in this JVM, watching System.out, and waits until it has painted frames. */
	static GameScreen start() throws Exception
	{
		// Everything printed is kept in printed and still reaches the real System.out.
		PrintStream out = System.out;
		// whole writes are passed through: copying byte by byte once made a forked JVM miss
		// surefire's shutdown
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				// Single bytes take the array path, so both kinds of write are recorded the same
				// way.
				write(new byte[] {(byte)b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				printed.append(new String(b, off, len));
				out.write(b, off, len);
			}
		}, true));
		// Headless.main runs the host, so it gets its own thread. As a daemon it does not keep the
		// JVM alive after the tests.
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "IxdeVik.IxdeVik_2",
			"--propertiesjad", new File("IxdeVik.jad").getAbsolutePath()}));
		host.setDaemon(true);
		host.start();
		waitFor("the game starts", () -> GameApp.canvas != null && IxdeVik_2.initialized, 60000);
		return game();
	}

	/** The GameScreen the host runs. */
	static GameScreen game()
	{
		return (GameScreen)get(GameApp.canvas, "app");
	}

	/** Presses and releases a key, holding it over a few frames. */
	static void press(int keyCode) throws Exception
	{
		GameScreen game = game();
		call("keyPressed", keyCode);
		// The key is held 3 frames and released over 2, so each press costs at least 5 frames: 400
		// ms at 80 ms.
		int frame = (Integer)get(game, "frameCounter2");
		waitFor("the key is seen", () -> (Integer)get(game, "frameCounter2") >= frame + 3);
		call("keyReleased", keyCode);
		int after = (Integer)get(game, "frameCounter2");
		waitFor("the key is released", () -> (Integer)get(game, "frameCounter2") >= after + 2);
	}

	private static void call(String name, int keyCode) throws Exception
	{
		Method m = GameView.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(GameApp.canvas, keyCode);
	}

	/** Waits up to 20 seconds for a condition, failing the test with its name otherwise. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		waitFor(what, condition, 20000);
	}

	/** The same with another limit: starting the host takes longer while other builds share the cores. */
	static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// The deadline is checked only while the condition is false: a condition already true
			// passes at once.
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Stops the frame timer and lets the frame in progress end, so a test can call into the game
	 * with no frame running beside it; resume() starts the timer again. */
	static void pause() throws InterruptedException
	{
		GameApp.canvas.stop();
		Thread.sleep(300);
	}

	static void resume()
	{
		// Goes back to the last delay given to fastFrames, not always 80.
		fastFrames(frameDelay);
	}

	/** Calls a private method of the game by its name and number of arguments. */
	static Object invoke(String name, Object... args) throws Exception
	{
		for (Method m : GameScreen.class.getDeclaredMethods())
		{
			// The first method found with this name and argument count is taken. Overloads of the
			// same count are not told apart.
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(game(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Reads a field of an object, private ones included. */
	static Object get(Object o, String name)
	{
		try
		{
			Field f = find(o.getClass(), name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> c, String name) throws NoSuchFieldException
	{
		try
		{
			return c.getDeclaredField(name);
		}
		catch (NoSuchFieldException e)
		{
			// Climbs the superclasses up to Object, then fails with Object's lookup error.
			if (c.getSuperclass() == null)
			{
				throw e;
			}
			return find(c.getSuperclass(), name);
		}
	}

	/** Restarts the game's frame timer with a shorter delay (the game asks for 80 ms): the frames
	 * run the same code, only sooner, so the level generator's ~250 frames take seconds, not 20 s. */
	static void fastFrames(int delay)
	{
		GameApp.canvas.start(delay, 1);
		frameDelay = delay;
	}

	/** The delay the frame timer runs at: the game asks for 80 ms. */
	private static int frameDelay = 80;

	/** Fails if onPaint printed a caught exception since the last check. */
	static void assertNothingCaught()
	{
		String out;
		// StringBuffer appends lock the buffer too, so nothing printed between toString and
		// setLength is lost.
		synchronized (printed)
		{
			out = printed.toString();
			printed.setLength(0);
		}
		// Any output containing "Exception" or "Error" fails the check, whatever printed it.
		assertFalse("onPaint caught:\n" + out, out.contains("Exception") || out.contains("Error"));
	}

	/** A copy of what the host's display shows now. */
	static BufferedImage screen()
	{
		J2SEMutableImage img = (J2SEMutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		// A copy, so frames drawn later do not change what the test reads.
		copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
		return copy;
	}

	/** Waits for n painted frames. */
	static void frames(int n) throws InterruptedException
	{
		GameScreen game = game();
		int from = game.frameCounter2;
		waitFor(n + " frames", () -> game.frameCounter2 >= from + n);
	}

	/**
	 * Presses a key until a condition holds, as a player would, giving each press 10 frames to show:
	 * screens ignore keys in their first frames, and a press made while the top bar is redrawn
	 * (state 8) is not seen. Fails also if onPaint caught an exception.
	 */
	static void pressUntil(int key, String what, BooleanSupplier condition) throws Exception
	{
		GameScreen game = game();
		// At most 40 presses. A condition already true presses nothing.
		for (int k = 0; k < 40 && !condition.getAsBoolean(); k++)
		{
			press(key);
			int from = game.frameCounter2;
			waitFor(what, () -> condition.getAsBoolean() || game.frameCounter2 >= from + 10);
		}
		assertTrue(what + ": state " + game.currentState + " scene " + game.currentScene, condition.getAsBoolean());
		assertNothingCaught();
	}

	/**
	 * Waits for what takes hundreds of frames (the map generator, walks) with a frame every delay ms,
	 * then gives the game back the delay it had. The limit stays the frames that delay gives in
	 * millis: the same frames, sooner.
	 */
	static void waitFast(int delay, String what, BooleanSupplier condition, long millis) throws InterruptedException
	{
		GameScreen game = game();
		// The frame limit is what the old delay gives in millis: 20000 ms at 80 ms is 250 frames.
		int before = frameDelay, last = game.frameCounter2 + (int)(millis / before);
		long end = System.currentTimeMillis() + millis;
		fastFrames(delay);
		try
		{
			// polled every millisecond: a state that lasts a few frames is seen as at 80 ms
			while (!condition.getAsBoolean())
			{
				assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
				assertTrue("not within " + millis / before + " frames: " + what, game.frameCounter2 < last);
				Thread.sleep(1);
			}
		}
		finally
		{
			// The old delay is restored even when an assertion fails.
			fastFrames(before);
		}
	}
}
