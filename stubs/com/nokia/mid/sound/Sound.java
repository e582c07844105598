/*
 * Stand-in for the Nokia UI API's Sound class (the phone's sound device), which no registry serves.
 * Only the members the game calls are here: it hands the sound's bytes to the host's MMAPI as a WAV
 * stream, and stops and closes that player.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
    private final Player player;

    public Sound(byte[] data, int type) throws Exception
    {
        // type is ignored and data is always played as WAV; the Nokia UI API's Sound picks tone or
        // WAV data by type.
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
    }

    public void play(int loops) throws Exception
    {
        player.setLoopCount(loops);
        player.start();
    }

    public void stop()
    {
        try
        {
            player.stop();
        }
        catch (Exception e)
        {
            System.out.println("Sound.stop: " + e);
        }
    }

    public void release()
    {
        player.close();
    }
}
