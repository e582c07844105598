package IxdeVik;

import javax.microedition.midlet.MIDlet;

/** The main MIDlet class for Age of Empires Deluxe.
 * This class is called by the application management system.
 *
 */
public final class IxdeVik_2 extends MIDlet
{
	/** Reference to the game screen. */
	GameScreen game;
	
	/** Flag indicating if game has been created and executed. */
	static boolean initialized;
	
	
	/** Simple constructor for the class.
	 *
	 */
	public IxdeVik_2()
	{
		System.gc();
		game = null;
		initialized = false;
	}
	
	/** Called by the application management system.
	 * Creates and starts the game on the first call only.
	 */
	public final void startApp()
	{
		// startApp runs again after every resume from pauseApp, so this guard keeps the game from
		// being built twice.
		if(!initialized)
		{
			// game
			game = new GameScreen(this);
			MediaUtils.muted = false;
			MediaUtils.paused = false;
			game.soundId = -1;
			
			game.initialize();	
			
			// start up the game
			game.enterFullScreen();
			initialized = true;
		}	
	}
	
	/** Indicates the application has been exited and should be shut down.
	 * @param unconditional flag indicating whether exit is unconditional or not.
	 */
	public final void destroyApp(boolean unconditional) {
		// GameScreen.canvas is static, so this call depends only on GameScreen having set it, not
		// on this MIDlet's game field. Stopping it ends the tick timer.
		GameScreen.canvas.stop();
	}
	
	/** Indicates the application has been paused and its resources can be
	 * minimized.
	 */
	public final void pauseApp()
	{
		// The AMS may call pauseApp before the first startApp, when game is still null.
		if(initialized)
		{
			MediaUtils.stopSound();
			// Clearing actionCode drops any key held at pause time so it does not stay pressed on
			// resume.
			game.actionCode = 0;
			game.releaseImages();
			MediaUtils.paused = true;
		}
	}

	/** Exits the game normally.
	 * Shuts down variables and shuts down the application.
	 */
	public final void exitGame()
	{
		MediaUtils.stopSound();
		game.releaseResources();
		destroyApp(false);
		notifyDestroyed();
	}
}
