/*
 * Base class for a game: the constructor stores the MIDlet and a new GameView in static fields and
 * shows that view. The view then calls the abstract hooks for keys, visibility, size changes,
 * painting and timer ticks.
 */
package com.jalvirel.mad;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp {

	public static MIDlet midlet;
	public static GameView canvas;

	public GameApp(MIDlet m) {

		midlet = m;
		canvas = new GameView(this);
		new MediaListener();
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased();

	public abstract void onShow();

	public abstract void onHide();

	public abstract void onSizeChanged(int w, int h);

	public abstract void onPaint(Graphics g);

	public abstract void onTick();
}
