import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The base class that provides sound playing functionalities.
 */
public abstract class SoundPlayer2
{

  // attributes
  
  /**
   * The mode of the sound player.
   */
  private static int mode = -1;
  
  /**
   * Flag passed negated as the loop flag when switching tracks
   * by random or sequential playing.
   */
  private static boolean shuffle = false;
  
  /**
   * File extensions of the supported audio formats.
   */
  protected static final String[]fileExtensions = 
  {
      ".mid"
    , ".au"
    , ".mp3"
    , ".wav"
    , ".amr"
    , ".ott"
    , ".imy"
    , ".mmf" 
  };

  static
  {
    // content types of the supported audio formats
    final String[] contentTypes =
    {
        "audio/midi"
      , "audio/basic"
      , "audio/mpeg"
      , "audio/x-wav"
      , "audio/amr"
      , "audio/tone"
      , "audio/iMelody"
      , "audio/mmf"
    };
  }
  
  /**
   * The MIDlet reference used to obtain the display for vibrating.
   */
  private MIDlet midlet;
  
  /**
   * Index used by implementations, -1 if unset.
   */
  protected int currentIndex = -1;
  
  /**
   * Indexed by track ID: the first midi entries are 0, the following pcm entries are 1.
   */
  private int[] trackStates;

  /**
   * The sound player itself.
   */
  private static SoundPlayer2 player = null;
  
  /**
   * The ID of the track that is to be played once.
   */
  private static int pendingPlay = -1;
  
  /**
   * The ID of the track that is to be played next.
   */
  private static int pendingTrack = -1;
  
  /**
   * Flag whether the player must be reset before something is to be played.
   */
  private static boolean resetPending = false;
  
  /**
   * Flag whether the player volume should be recalculated before something
   * is going to be played. By default initialized with "true" to set 
   * the volume on startup.
   */
  private static boolean refreshPending = true;
  
  /**
   * Flag whether the next track loops forever instead of playing once.
   */
  private static boolean loop = false;
  
  /**
   * The configured sound volume.
   */
  private static int volume = 0;
  
  /**
   * The volume saved while the player is muted, -1 if not muted.
   */
  private static int savedVolume = -1;
  
  /**
   * The ID of the currently playing track.
   */
  private static int currentTrack = -1;
  
  private static boolean vibrationEnabled = true;
  
  /**
   * Tracks are queued by switchTo() and setVolume() only in modes 2 and 0. setPlayMode() treats
   * mode 1 separately.
   */
  private static int playMode = 2;
  
  private static java.util.Random random = new java.util.Random();
  
  /**
   * Set by playRandom() and cleared by switchTo() and reset(). playNext() does nothing while it is
   * false.
   */
  private static boolean hasNext = false;
  
  private static int currentStep = -1;
  
  /**
   * -1 until the first playRandom(), then 2. The range covers rangeStart up to rangeStart +
   * rangeLength - 1.
   */
  private static int rangeStart = -1;
  
  private static int rangeLength = -1;

  
   
  /**
   * Creates a new instance of the class.
   */
  protected SoundPlayer2 ( final MIDlet inputMidlet
                         , final int    midi
                         , final int    pcm
                         , final boolean vol
                         , final boolean sel
                         )
  {
    mode = 2;
    
    // 2 / 2 is 1. Volume starts at 0, so in play modes 2 and 0 this also queues the current track.
    setVolume(2 / 2);
    
    // With shuffle false, playRandom() and playNext() pass loop true, so their tracks repeat
    // forever.
    shuffle = false;
    
    midlet = inputMidlet;

    // A negative total throws NegativeArraySizeException.
    trackStates = new int[midi+pcm];
    
    // midi tracks are marked with 0, pcm tracks with 1
    for ( int i = 0; i < midi; ++i )
    {
      trackStates[i] = 0;
    }

    for ( int i = midi; i < midi+pcm; ++i )
    {
      trackStates[i] = 1;
    }

  } // end of SoundPlayer2(.) constructor


  /**
   * Assignes the sound player with the midlet that is required to get 
   * it referenced.
   * @param inputMidlet the current midlet
   */
  public static void setPlayer ( final MIDlet inputMidlet
                               , final int    midi
                               , final int    pcm
                               )
  {
    player = new SoundPlayer(inputMidlet, midi, pcm);
    
  } // end of setPlayer()
  
  
  /**
   * Setting the mode the player will work with.
   */
  public static void setPlayMode (final int mode)
  {
    // Without a current track there is nothing to resume or stop.
    if ( (currentTrack != -1) )
    {
      // make sure resume any current track before stopping the repeating
      if ( (playMode == 1) && (mode != 1) )
      {
        // Queued for the next flushPending(), which restarts it.
        pendingTrack = currentTrack;
      }
      else if ( (playMode != 1) && (mode == 1) )
      {
        // mark to resynch sound objects to the current status before playing
        resetPending = true;
      }
    }
    
    playMode = mode;
    
  } // end of setPlayMode()
  
  
  /**
   * Loads the given track so that it can be played later. Errors are ignored.
   * @param trackID the ID of the track that is to be loaded
   */
  public static void loadTrack (final int trackID)
  {
    // Any Throwable is swallowed, including the NullPointerException thrown when no player is set
    // yet.
    try
    {
      player.loadClip(trackID);
    }
    catch (final Throwable e)
    {
      // ignore
    }
    
  } // end of loadTrack()
  
  
  /**
   * Switch to the given track. The track gets started by the next 
   * flushPending() if the volume is set and the play mode allows it.
   * @param trackID the ID of the track that is to swapped / started
   */
  public static void switchTo (final int trackID, final boolean loop)
  {
    // Switching to the track that is already current neither restarts it nor changes its loop
    // flag.
    if ( trackID != currentTrack )
    {
      // While silent or in mode 1 nothing is queued. currentTrack still changes, so a later
      // setVolume() above 0 starts this track.
      if ( (volume > 0) && ((playMode == 2) || (playMode == 0)) )
      {
        pendingTrack = trackID;
        // The loop flag is shared; the last queued switch decides it for flushPending().
        SoundPlayer2.loop = loop;
      }
      
      currentTrack = trackID;
    }
    
    // A direct switch ends stepping through the range by playNext().
    hasNext = false;
    
  } // end switchTo()
  
  
  /**
   * Switches to a random track of the fixed range starting at 2. 
   * The arguments are not applied.
   */
  public static void playRandom ( final int startAt
                                , final int stopAt
                                )
  {
    int nextStep;
    
    if ( 2 == rangeStart )
    {
      // Picks 2 or 3 and bumps a repeat by one, so from step 3 a draw of 3 becomes 4. The result
      // is always 2..4 and never the current step.
      nextStep = 2 + random.nextInt(2); // 0..1
      
      // cannot be the same as the last step
      if ( nextStep == currentStep )
      {
        nextStep += 1;
      }
    }
    else
    {
      // First call: any of 2, 3 or 4.
      nextStep = 2 + random.nextInt(3); // 0..2
    }
    
    switchTo (nextStep, !shuffle);
    
    // update tracking variables for the next invocation
    rangeLength = 3;
    // Sets the range 2..4 for playNext().
    rangeStart = 2;
    currentStep = nextStep;
    // Set after switchTo(), which clears it.
    hasNext = true;
    
  } // playRandom
  

  
  /**
   * Switches to the next step of the previously set range  
   */
  public static void playNext () 
  {
    int nextStep;
  
    if ( hasNext )
    {
      nextStep = currentStep + 1;
      
      // e.g. with range start 2 and length 3, step 2 follows step 4.
      if ( nextStep >= (rangeStart+rangeLength))
      {
        nextStep = rangeStart;
      }
      
      switchTo (nextStep, !shuffle);
      
      // update tracking variable for the next invocation
      currentStep = nextStep;
      // Must follow switchTo(), which clears hasNext.
      hasNext = true;
    }
    
  } // playNext 
  
  
  /**
   * Resets the player in order to make a change possible (mute, unmute, stop).
   */
  public static void reset ()
  {
    resetPending = true;
    
    // With no current track, the next switchTo() queues any ID, even the one just played.
    currentTrack = -1; // reset to default values
    
    hasNext = false;

  } // end of reset()
  

  /**
   * Returning the mode the player currently works with.
   */
  public static int getMode ()
  {
    return mode;
    
  }
  
  /**
   * Sets the player's volume. If changed from 0, the current track (if one 
   * was played) gets replayed.  
   * @param inputVolume the volume in percentage of the maximum volume
   */
  public static void setVolume (final int inputVolume)
  {
    // Coming from 0 in modes 2 and 0, the current track is queued again. With no current track,
    // pendingTrack becomes -1 and nothing plays.
    if ( (volume == 0) && (inputVolume > 0) )
    {
      if ( (playMode == 2) || (playMode == 0) )
      {
        pendingTrack = currentTrack;
      }
    }
    else if ( (volume > 0) && (inputVolume == 0) )
    {
      // Going to 0 stops the clip at the next flushPending().
      resetPending = true;
    }
    
    volume = inputVolume;
    refreshPending = true;
    
  } // end of setVolume()
  

  /**
   * Returns the player's volume. While muted, the volume saved before muting
   * is returned.
   */
  public static int getEffectiveVolume ()
  {
    if ( savedVolume != -1 )
    {
      return savedVolume;
    }
    else
    {
      return volume;
    }
    
  } // end of getEffectiveVolume()

  
  /**
   * Mutes / unmutes the player's volume.
   * @param mute true to mute, false to restore the saved volume
   */
  public static void setMuted (final boolean mute)
  {
	if ( mute)
	{
	  // A second mute keeps the volume saved by the first, so unmuting returns to the level before
	  // muting.
	  if ( savedVolume == -1 )
	  {
	    savedVolume = volume;
      
        // Volume 0 schedules the stop of the current clip.
        setVolume(0);
	  }
	}
	else
	{
	  if ( savedVolume != -1 )
	  {
	    // Coming from 0, this requeues the current track when the saved volume is above 0.
	    setVolume(savedVolume);
	    savedVolume = -1;
	  }
	}
	
  } // end of setMuted() 
   
  
  // implementation of abstract class specific operations
  
  /**
   * Vibrates the device for 100 ms if vibration is enabled.
   */
  public static void vibrate (final int durationInMS)
  {
    if ( vibrationEnabled )
    {
      // The duration argument is not applied; the device always vibrates for 100 ms.
      player.vibrateDevice(100);
    }
    
  } // vibrate.
  
  
  /**
   * Sets the flag for whether the vibration effect is to be played.
   * @param flag if true the device will vibrate
   */
  public static void setVibrationEnabled (final boolean flag)
  {
    vibrationEnabled = flag;
    
  } // setVibrationEnabled()
  
  
  /**
   * Returns a boolean value specifying if the device will vibrate.
   */
  public static boolean isVibrationEnabled ()
  {
    return vibrationEnabled;
    
  } // end of isVibrationEnabled()
  
  
  /**
   * Performs the pending resets and track changes on the player.
   */
  public static void flushPending ()
  {
    // Without a player the pending flags stay set until one exists.
    if ( player != null )
    {
      // stop the current track if told so by the reset
      if ( resetPending == true )
      {
        // Stopping comes first, so a reset and a new track queued together end with the new track
        // playing.
        player.stopClip();
        
        resetPending = false;
      }
      
      // update the volume if requested by user
      if ( refreshPending)
      {
        refreshPending = false;
      }
      
      if ( pendingPlay != -1 )
      {
        // Played before the pending track. Since playClip() stops the current clip, a pendingTrack
        // set as well replaces it.
        player.playClip(pendingPlay, 1);
        pendingPlay = -1;
      }
      
      if ( pendingTrack != -1 )
      {
        // -1 repeats forever, 1 plays once.
        player.playClip(pendingTrack, loop ? -1 : 1);
        pendingTrack = -1;
      }
    }
    
  } // end of flushPending()
  

  /**
   * Creates the clip of the track with the given ID; does not play it.
   * @param trackID the ID of the track that is to be loaded.
   */
  public abstract void loadClip (final int trackID);
  
  
  /**
   * Stops the current clip and plays the given one count times (-1: forever).
   * @param count the number of repeats
   */
  protected abstract void playClip (final int trackID, final int count);
  
  /**
   * Stops the current clip.
   */
  protected abstract void stopClip ();
  

  /**
   * Starts vibrating the device, errors are ignored.
   */
  protected void vibrateDevice (final int durationInMS)
  {
    try
    {
      final Display display = Display.getDisplay(midlet);
      display.vibrate(durationInMS);
    }
    catch ( final Exception e )
    {
      // error can be ignored
    }
    
  } // vibrateDevice()

} // end of class SoundPlayer2
