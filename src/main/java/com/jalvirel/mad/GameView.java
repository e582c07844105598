/*
 * Canvas that forwards key, visibility and size events to its GameApp and drives the game loop.
 * start schedules a TimerTask that runs onTick, advances the MediaListener countdown and repaints
 * on every period. hideNotify and showNotify only flip the running flag, so the timer keeps firing
 * while ticks are skipped. paint hands the app either the screen or an off-screen buffer,
 * depending on whether the platform double-buffers.
 */
package com.jalvirel.mad;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{


private GameApp app;

private boolean running = false;
private boolean secondaryActive;

private Timer timer;
private Timer secondaryTimer;

private TimerTask task;
private TimerTask secondaryTask;


private int timerMode;
private Image backBuffer;
private Graphics backGraphics;

/**
 * The first paint call returns without drawing anything.
 */
private boolean skipFirstPaint = true;


public GameView(GameApp a)
{
    // With false, key events still reach keyPressed and keyReleased.
    super(false);

    if (!isDoubleBuffered())
    {
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
    }

    app = a;
}



public final void paint(Graphics g) {
    if (skipFirstPaint) {
        skipFirstPaint = false;
        return;
    }
        

    if (isDoubleBuffered())
        app.onPaint(g);
    else
    {
        // The whole frame is drawn off-screen and then copied in one drawImage, so a half-drawn
        // frame is never shown.
        app.onPaint(backGraphics);
        g.drawImage(backBuffer, 0, 0, g.TOP | g.LEFT);
    }
}


protected final void keyPressed(int keyCode)
{
	
    app.onKeyPressed(keyCode);
    getGameAction(keyCode);
}

protected final void keyRepeated(int keyCode)
{

}

protected final void keyReleased(int keyCode)
{
    app.onKeyReleased();
    getGameAction(keyCode);
}

protected final void pointerPressed(int x, int y)
{

}

protected final void pointerReleased(int x, int y)
{

}

protected final void pointerDragged(int x, int y)
{

}


protected final void hideNotify()
{
    app.onHide();
    // Clearing running makes each later timer run return at once, so the game stops ticking while
    // hidden.
    suspend();
}

protected final void showNotify()
{
    app.onShow();
    resume();
}

protected final void sizeChanged(int w, int h)
{
     app.onSizeChanged(w, h);
}

public final void setFullScreenMode(boolean mode)
{
    super.setFullScreenMode(mode);
    // The back buffer follows the new size of the screen.
    if (!isDoubleBuffered())
    {
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
    }
  
}



// mode 1 uses fixed-delay scheduling, any other value fixed-rate scheduling
public final void start(int delay, final int mode)
{

    // Any earlier timer is cancelled first, so two tasks never tick together.
    if (task != null)
        stop();
        

    timerMode = mode;

    running = true;
    secondaryActive = false;

    task = new TimerTask()
    {
        public final void run()
        {
            if (!running)
                return;

            if (timerMode == 4)
            {
                System.currentTimeMillis();
                scheduledExecutionTime();
            }

            app.onTick();
            MediaListener.advance();

            if (!secondaryActive)
            {
                // serviceRepaints waits until paint finishes, so each frame shows the state from
                // this tick before the next tick runs.
                repaint();
                serviceRepaints();
            }
        }
    };

    timer = new Timer();

    // The initial delay is 0, so the first tick runs at once.
    if (mode == 1)
        timer.schedule(task, 0, delay);
    else
        timer.scheduleAtFixedRate(task, 0, delay);
}


public final void stop()
{
    if (timer != null)
        timer.cancel();

    if (task != null)
        task.cancel();

    // The secondary timer and task are cancelled only when secondaryActive is set.
    if (secondaryActive)
    {
        if (secondaryTimer != null)
            secondaryTimer.cancel();

        if (secondaryTask != null)
            secondaryTask.cancel();
    }

    secondaryTask = null;
    running = false;
    secondaryActive = false;
    secondaryTimer = null;
    timer = null;
    secondaryTimer = null;
}

final private void suspend()
{
    running = false;  
}

final private void resume()
{
    running = true;
}

public final int getHeight()
{
    return super.getHeight();
}

}
