/*
 * Stand-in for the Samsung phone API class com.samsung.util.AudioClip, which no package registry serves.
 * It holds only the members that SoundPlayer calls and hands the playing on to MIDP's own
 * javax.microedition.media. Any failure is caught, so a machine without sound still runs the game.
 */
package com.samsung.util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioClip {

  private Player player;

  public AudioClip(int type, String filename) {
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
      player.realize();
    } catch (Exception e) {
      player = null;
    }
  }

  public void play(int loop, int volume) {
    if (player == null) {
      return;
    }
    try {
      player.stop();
      player.setMediaTime(0);
      player.setLoopCount(loop);
      player.start();
    } catch (Exception e) {}
  }

  public void stop() {
    if (player == null) {
      return;
    }
    try {
      player.stop();
    } catch (Exception e) {}
  }
}
