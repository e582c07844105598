package IxdeVik;

import static IxdeVik.GameHarness.DOWN;
import static IxdeVik.GameHarness.press;
import static IxdeVik.GameHarness.waitFor;
import static IxdeVik.MenuChecks.assertScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvirel.mad.GameApp;
import com.jalvirel.mad.GameView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: Exit in the main menu ends the MIDlet and stops the tick timer. MicroEmulator's host
 * calls System.exit after notifyDestroyed only when started with --quit, which GameHarness does
 * not pass: it starts its launcher instead, so the test's JVM goes on. */
public class ExitTest
{
	@Test
	public void exitEndsTheMidletAndStopsTheTimer() throws Exception
	{
		GameScreen game = GameHarness.start();
		assertScene(game, 0);
		for (int i = 0; i < 6; i++)
		{
			// Six presses from the first entry reach the last one, Exit, which shows table 63's
			// text 7.
			press(DOWN);
		}
		assertEquals(new TextTable(63, 0).getString(7), MenuChecks.shown(game, game.selectedIndex));
		// Only pressed: the release frames that GameHarness.press waits for never come.
		Method keyPressed = GameView.class.getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		keyPressed.invoke(GameApp.canvas, GameHarness.FIRE);
		// The MIDlet's context is gone once it has called notifyDestroyed.
		waitFor("the MIDlet ends", () -> MIDletBridge.getMIDletContext(GameApp.midlet) == null);
		assertNull("the tick timer is cancelled", GameHarness.get(GameApp.canvas, "timer"));
		int frame = game.frameCounter2;
		// At the game's 80 ms a running timer would paint about six frames in this time.
		Thread.sleep(500);
		assertEquals("no more frames", frame, game.frameCounter2);
	}
}
