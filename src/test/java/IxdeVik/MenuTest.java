/*
 * Drives the menus of one running MIDlet through key presses and the game's own fields. Each text
 * a scene shows is compared with TextTable 63 + scene, the table of that scene. Drawn output is
 * checked by counting text lines or pixels in a copy of the display.
 */
package IxdeVik;

import static IxdeVik.GameHarness.BACK;
import static IxdeVik.GameHarness.DOWN;
import static IxdeVik.GameHarness.FIRE;
import static IxdeVik.GameHarness.LEFT;
import static IxdeVik.GameHarness.RIGHT;
import static IxdeVik.GameHarness.UP;
import static IxdeVik.GameHarness.assertNothingCaught;
import static IxdeVik.GameHarness.press;
import static IxdeVik.GameHarness.screen;
import static IxdeVik.GameHarness.waitFor;
import static IxdeVik.MenuChecks.assertScene;
import static IxdeVik.MenuChecks.shown;
import static IxdeVik.MenuChecks.textLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 4, 5 and 6 on one MIDlet, in the order of their names; each but the first starts and
 * ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/** The colour the menu script's scenes are filled with. */
	static final int MENU_BG = 0xFCDC7C;

	/**
	 * Set once in startGame and never replaced, so each test begins on whatever screen the test
	 * before it left.
	 */
	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		game = GameHarness.start();
	}

	/** Moves the main menu's selection to an element and confirms it. */
	static void choose(int element) throws Exception
	{
		assertScene(game, 0);
		// Elements of scene 0 count from its title: element 2, the first entry, shows text 1, so
		// choose(4) confirms the entry showing text 3.
		while (game.selectedIndex != element)
		{
			press(game.selectedIndex < element ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Text k of scene's table in the current language. */
	static String text(int scene, int k)
	{
		return new TextTable(63 + scene, 0).getString(k);
	}

	@Test
	public void job1StartShowsTheStartUpSceneThenTheMainMenu() throws Exception
	{
		waitFor("the start-up scene", () -> game.currentState == 4 && game.animTick > 5);
		assertEquals(2, game.currentScene);
		assertEquals("the MIDlet attributes are in force", "V1.0.0", GameHarness.get(game, "versionText"));
		assertEquals(new TextTable(65, 0).getString(0), game.itemNames[0]);
		BufferedImage s = screen();
		// Rows from the top to 8 pixels above the bottom edge are counted; one run of
		// non-background rows means the title alone is drawn.
		assertEquals("the start-up title", 1, textLines(s, 0, game.screenHeight - 8, MENU_BG));
		assertScene(game, 0);
		s = screen();
		assertEquals("title and 7 entries", 8, textLines(s, 0, game.screenHeight - 8, MENU_BG));
	}

	@Test
	public void job2MenuNavigation() throws Exception
	{
		assertScene(game, 0);
		// The menu opens on element 2, the first entry, which shows text 1.
		assertEquals(text(0, 1), shown(game, game.selectedIndex));
		press(UP);
		// UP from the first entry leaves it selected, because element 1, the title, is not chosen.
		assertEquals("the title above is not selectable", 2, game.selectedIndex);
		press(DOWN);
		press(DOWN);
		assertEquals(text(0, 3), shown(game, game.selectedIndex));
		// BACK inside the main menu moves the selection to the last entry, text 7, instead of
		// leaving the scene.
		press(BACK);
		assertEquals("back in the main menu selects its last entry", text(0, 7), shown(game, game.selectedIndex));
		choose(2);
		assertScene(game, 1);
		// Scene 1 starts on its button, element 4, whose choices 0 to 3 show texts 1 to 4 of table
		// 64.
		assertEquals(4, game.selectedIndex);
		assertEquals(text(1, 1), shown(game, 4));
		press(LEFT);
		assertEquals("left wraps to the last choice", text(1, 4), shown(game, 4));
		assertEquals("the choice's action ran (option 65, bank 1)", 1, game.bank);
		// From choice 3, the first RIGHT wraps to choice 0 (text 1) and the second gives choice 1
		// (text 2).
		press(RIGHT);
		press(RIGHT);
		assertEquals(text(1, 2), shown(game, 4));
		press(FIRE);
		assertScene(game, 10);
		// These are more presses than there are entries below; the extra ones leave the last entry
		// selected.
		for (int i = 0; i < 4; i++)
		{
			press(DOWN);
		}
		assertEquals("down stops at the last entry", text(10, 7), shown(game, game.selectedIndex));
		press(BACK);
		assertScene(game, 1);
		press(BACK);
		assertScene(game, 0);
	}

	@Test
	public void job4HelpOpensAScrollingTextPanel() throws Exception
	{
		choose(4);
		waitFor("the help panel", () -> game.currentState == 2 && game.animTick > 12);
		// itemNames[0] holds the panel title and the wrapped body fills itemNames[1] to
		// itemNames[eventTimer - 1], so eventTimer counts the title too.
		assertEquals(new TextTable(79, 0).getString(3), game.itemNames[0]);
		StringBuffer body = new StringBuffer();
		for (int i = 1; i < game.eventTimer; i++)
		{
			body.append(game.itemNames[i]).append(' ');
		}
		// The "@ " markers are dropped and runs of spaces are collapsed on both sides, so only the
		// words and their order are compared, not where the lines break.
		String text = new TextTable(62, 0).getString(0).replace("@ ", "");
		assertEquals("every word, wrapped", text.replaceAll(" +", " "), body.toString().trim().replaceAll(" +", " "));
		assertTrue("wrapped into several lines", game.eventTimer > 6);
		assertTrue("the text is taller than the panel", game.maxScroll > 0);
		assertTrue("text is drawn", MenuChecks.pixels(screen(), 0) > 300);
		press(DOWN);
		int scrolled = game.scrollPos;
		assertTrue("down scrolls", scrolled > 0);
		press(UP);
		assertTrue("up scrolls back", game.scrollPos < scrolled);
		press(BACK);
		assertScene(game, 0);
		assertEquals(text(0, 3), shown(game, game.selectedIndex));
	}

	@Test
	public void job5StoryListAndCreditsReturnToTheMenu() throws Exception
	{
		// This is the number of 20-pixel rows the screen holds, for example 16 on a screen 320
		// pixels high.
		int rows = game.screenHeight / 20;
		choose(6);
		waitFor("the story list", () -> game.currentState == 10 && game.animTick > 1);
		// The list rises one pixel a frame: move on to where its rows 3.. fill the screen instead
		// of waiting 20 seconds.
		game.animTick = (rows + 3) * 20;
		waitFor("a frame drawn", () -> game.animTick > (rows + 3) * 20 + 2);
		// Background 0 is used here because the list is drawn on black rather than on MENU_BG.
		assertTrue("the list's lines are drawn", textLines(screen(), 0, game.screenHeight, 0) >= 6);
		press(FIRE);
		assertScene(game, 0);

		choose(6);
		waitFor("the story list", () -> game.currentState == 10 && game.animTick > 1);
		int count = 0;
		// The story list's texts end at the first null in itemNames.
		while (game.itemNames[count] != null)
		{
			count++;
		}
		assertEquals("table 48 to its end", new TextTable(48, 0).getString(count - 1), game.itemNames[count - 1]);
		// Moved on to the last row's way up, to see the list end by itself.
		game.animTick = (count + rows) * 20 - 10;
		// No key is pressed, so reaching scene 0 shows that the list ends on its own.
		assertScene(game, 0);

		choose(7);
		waitFor("the credits picture", () -> game.currentState == 15 && game.animTick > 8);
		BufferedImage s = screen();
		// The mask drops each channel's low 4 bits, so a pixel of 0x352A18, for example, still
		// reads 0x302010.
		assertEquals("the credits picture", 0x302010, s.getRGB(game.screenWidth / 2, game.screenHeight / 2) & 0xF0F0F0);
		assertScene(game, 0);
	}

	@Test
	public void job6HidingTheCanvasPausesUntilAKey() throws Exception
	{
		assertScene(game, 0);
		int selected = game.selectedIndex;
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(com.jalvirel.mad.GameApp.midlet);
		// The code lets the first hide pass without the pause screen (MediaUtils.soundAllowed); the
		// second one pauses.
		for (int i = 0; i < 2; i++)
		{
			// Showing another Displayable hides the canvas; showing the canvas again completes one
			// hide.
			display.setCurrent(new javax.microedition.lcdui.Form(""));
			waitFor("hidden", () -> !com.jalvirel.mad.GameApp.canvas.isShown());
			display.setCurrent(com.jalvirel.mad.GameApp.canvas);
			int frame = game.frameCounter2;
			waitFor("shown again", () -> game.frameCounter2 > frame + 3);
		}
		assertTrue(MediaUtils.muted);
		assertEquals(new TextTable(79, 0).getString(8), game.resumeText);
		assertEquals("Pause and table 79's line 8", 2, textLines(screen(), 0, game.screenHeight, 0));
		// A FIRE press ends the pause, and scene 0 comes back as it was.
		press(FIRE);
		assertScene(game, 0);
		assertEquals("where it was", selected, game.selectedIndex);
		assertNothingCaught();
	}
}
