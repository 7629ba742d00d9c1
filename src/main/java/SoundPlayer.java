/*
 * Plays numbered audio clips and vibrates the device through the com.samsung.util classes, on top
 * of SoundPlayer2. Clips sit in a static array sized to the sum of the two counts. loadClip
 * creates each clip lazily from a resource named by "/", the index and fileExtensions[0]. playClip
 * stops the current clip and records the new index for stopClip. Exceptions inside play, stop and
 * vibrate are swallowed, so playing an index that was never loaded silently does nothing.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import javax.microedition.midlet.MIDlet;

public final class SoundPlayer extends SoundPlayer2 {

  private static AudioClip[] clips;

  public SoundPlayer(MIDlet midlet, int midiCount, int samplePCount) {
    super(midlet, midiCount, samplePCount, false, false);
    clips = new AudioClip[midiCount + samplePCount];
  }

  public final void playClip(int trackIndex, int repeatCount) {
    try {
      stopClip();
      this.currentIndex = trackIndex;
      clips[trackIndex].play(repeatCount, 3);
    } catch (Exception e) {}
  }

  public final void stopClip() {
    try {
      if (this.currentIndex != -1) {
        clips[this.currentIndex].stop();
      }
    } catch (Exception e) {}
    this.currentIndex = -1;
  }

  public final void loadClip(int trackIndex) {
    if (clips[trackIndex] == null) {
      clips[trackIndex] = new AudioClip(3, new StringBuffer().append("/").append(trackIndex).append(fileExtensions[0]).toString());
    }
  }

  public final void vibrateDevice(int duration) {
    if (Vibration.isSupported()) {
      try {
        // Example: a duration of 250 gives 2, and 50 gives the minimum of 1.
        int vibrationTime = Math.max(1, duration / 100);
        Vibration.start(vibrationTime, 3);
      } catch (Exception e) {}
    }
  }

  public final String toString() {
    return "Samsung_SoundLib";
  }
}
