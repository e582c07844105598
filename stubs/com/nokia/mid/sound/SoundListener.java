/*
 * Stand-in for the Nokia UI API's SoundListener (see Sound.java): the callback a Sound's owner
 * implements for its state changes.
 */
package com.nokia.mid.sound;

public interface SoundListener
{
    void soundStateChanged(Sound sound, int event);
}
