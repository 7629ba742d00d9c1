/*
 * Stand-in for the Samsung phone API class com.samsung.util.Vibration, which no package registry serves.
 * It holds only the members that SoundPlayer calls and reports that the device has no vibrator.
 */
package com.samsung.util;

public class Vibration {

  public static boolean isSupported() {
    return false;
  }

  public static void start(int duration, int strength) {}
}
