package IxdeVik;

import static IxdeVik.GameHarness.DOWN;
import static IxdeVik.GameHarness.FIRE;
import static IxdeVik.GameHarness.RIGHT;
import static IxdeVik.GameHarness.press;
import static IxdeVik.MenuChecks.assertScene;
import static IxdeVik.MenuChecks.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.jalvirel.mad.GameApp;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: the options are saved in ".nfo" and are in force after a restart. */
public class OptionsTest
{
	/**
	 * The options scene is scene 7, reached by DOWN then FIRE from the main menu; the asserts read
	 * its rows through shown.
	 */
	@Test
	public void optionsAreSavedAndInForceAfterARestart() throws Exception
	{
		GameScreen game = GameHarness.start();
		assertScene(game, 0);
		press(DOWN);
		press(FIRE);
		assertScene(game, 7);
		assertEquals("tips are on at first", new TextTable(70, 0).getString(2), shown(game, 4));
		// RIGHT on each row changes that row: tips, then sound, then language.
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		String before = game.itemNames[0];
		// Taken before the press, and wrapped over the five languages, so language 4 becomes 0.
		int language = (TextTable.language + 1) % 5;
		press(RIGHT);
		assertScene(game, 7);
		assertEquals(language, TextTable.language);
		assertNotEquals("the scene's texts are reloaded in the new language", before, game.itemNames[0]);
		RecordStore store = RecordStore.openRecordStore(".nfo", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// Record 1 keeps tips at byte 29 and sound at byte 30, where 1 means off, and the language
		// index at byte 31.
		assertArrayEquals("tips off, sound off, language", new byte[] {1, 1, (byte)language},
			new byte[] {saved[29], saved[30], saved[31]});

		// Restart in this JVM, whose RMS is kept in memory: the MIDlet is destroyed (its tick timer
		// stops), the statics a new JVM would start with are reset, and the host's startApp runs
		// again, building a new GameScreen that reads the record store in initialize.
		IxdeVik_2 midlet = (IxdeVik_2)GameApp.midlet;
		midlet.destroyApp(true);
		IxdeVik_2.initialized = false;
		TextTable.language = 0;
		MediaUtils.soundEnabled = true;
		org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
		GameScreen again = (GameScreen)GameHarness.get(GameApp.canvas, "app");
		// A different GameScreen proves the settings came from the record store, not from the old
		// object.
		assertNotEquals(game, again);
		assertScene(again, 0);
		assertEquals(language, TextTable.language);
		assertFalse("sound off", MediaUtils.soundEnabled);
		assertFalse("tips off", again.tipsEnabled);
		press(DOWN);
		press(FIRE);
		assertScene(again, 7);
		TextTable options = new TextTable(70, 0);
		// Entries 5 to 9 of table 70 name the five languages, so language 3 shows entry 8.
		assertArrayEquals(new String[] {options.getString(1), options.getString(4), options.getString(5 + language)},
			new String[] {shown(again, 4), shown(again, 5), shown(again, 6)});
	}
}
