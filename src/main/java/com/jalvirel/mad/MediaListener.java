/*
 * Listens to media players and keeps a tick countdown. GameView's timer calls advance once per
 * tick. While the timer is enabled, endTime drops by one per tick. playerUpdate stops, deallocates
 * and closes a player that reached its end, unless midiOff is set.
 */
package com.jalvirel.mad;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaListener implements PlayerListener
{
    private static long endTime = 0;
    private static boolean timerEnabled = false;
    private static boolean midiOff = false;


    private static final void countDown()
    {
        if (timerEnabled )
        {
            // The count is in ticks: with endTime 3, three advances reach 0 and the fourth one
            // disables the timer.
            if (endTime <= 0)
            {
                endTime = 0;
                timerEnabled = false;
            }
            else
                endTime--;
        }
    }

    public static void advance()
    {
        countDown();
    }



    public final void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            if (event.equals(PlayerListener.END_OF_MEDIA) &&
                player.getState() != Player.CLOSED)
            {
                System.out.println("UMAD -->> MADMedia::playerUpdate -- stop player");
                if (midiOff)
                    return;

                player.stop();
                player.deallocate();
                player.close();
            }
        }
        catch(Exception e)
        {
            System.out.println("UMAD -->> MADMedia::playerUpdate -- Exception : " + e.toString());
        }
    }

    
}
