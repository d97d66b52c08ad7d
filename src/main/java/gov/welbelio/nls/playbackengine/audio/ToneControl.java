package gov.welbelio.nls.playbackengine.audio;

import android.media.audiofx.Equalizer;

import gov.welbelio.nls.playbackengine.PlaybackEngine;

public class ToneControl {
  private static final String TAG = "ToneControl";
  private static final boolean DBG = false;
  private Equalizer equalizer;
  private short[] savedTone;

  public ToneControl(int audiosession) {
    // Priority 0 attaches this equalizer to the given audio session; every band read or write
    // below goes to that session.
    equalizer = new Equalizer(0, audiosession);
    savedTone = null;
  }

    /**
     * Copy the current tone state, so it can be restored later.
     */
  public void saveTone() {
    short nbands = equalizer.getNumberOfBands();
    // Each call replaces the previous snapshot; one array slot per band, indexed by band number.
    savedTone = new short[nbands];
    for (short i = 0; i < nbands; i++) {
        savedTone[i] = equalizer.getBandLevel(i);
    }
  }

    /**
     * Restore a saved tone state.
     */
  public void restoreTone() {
    if(savedTone == null) {
      PlaybackEngine.Log4jError(TAG, "restoreTone: warning, no state to restore");
      return;
    }
    // note: this code could throw an exception if the number of bands changes..
    // that shouldn't happen.
    if(savedTone.length != equalizer.getNumberOfBands()) {
      PlaybackEngine.Log4jError(TAG, "restoreTone: warning, wrong number of saved bands");
      return;
    }
    // Bands are written back by index, so a snapshot only fits an equalizer with the same band
    // count, checked above.
    for (short i = 0; i < savedTone.length; i++) {
      equalizer.setBandLevel(i, savedTone[i]);
    }
  }

    /**
     * Set tone
     *
     *  @param level the level controlling tone; range -10...10
     *  -10 suppresses "treble", +10 suppresses "bass"
     */
  public void setTone(int level) {
    // Out-of-range levels leave the equalizer bands unchanged.
    if(level < -10 || level > 10) {
      PlaybackEngine.Log4jError(TAG, "setTone: error, level must be in -10...10");
      return;
    }
    short[] tone = calculateTone(level);
    for(short i = 0; i < tone.length; i++) {
      equalizer.setBandLevel(i, tone[i]);
    }
    toneDebug();
  }

  public boolean isEnabled() {
    return equalizer.getEnabled();
  }

  public void setEnabled(boolean enable) {
    equalizer.setEnabled(enable);
  }

    /**
     * Release the native equalizer and detach it from the audio session.
     */
  public void release() {
    equalizer.release();
  }

    /**
     * Compute a tone for a given level
     *
     * Does not write to the equalizer
     * @param level  Range -10...10
     */
  private short[] calculateTone(int level) {
    short nbands = equalizer.getNumberOfBands();
    short[] tone = new short[nbands];

    short[] range = equalizer.getBandLevelRange();
    short min = range[0];
    short max = range[1];
    short range_centre = (short)((min + max) / 2);
    short range_amp = (short)(max - min);
    short sign_level = (short)level;
    double level_f = (short)Math.abs(level) / 10.0;
    // With min -1500, max 1500, 5 bands and level 10: amp 3000, step 750, first band 1500, so
    // bands get 1500, 750, 0, -750, -1500. Level 0 puts every band at the centre. One band divides
    // by zero.
    short step_size = (short)((int)(range_amp * level_f) / (nbands - 1));
    short band_amp = (short)(range_amp / 2 * level_f);
    for(short i = 0; i < nbands; i++) {
        // A positive level fills from the last band down, so the highest index gets the largest
        // boost; a negative level fills from index 0.
        if(sign_level > 0) {
            tone[nbands - i - 1] = (short)(range_centre + band_amp);
        }
        else {
            tone[i] = (short)(range_centre + band_amp);
        }
      band_amp -= step_size;
    }

    return tone;
  }

  private void toneDebug() {
      PlaybackEngine.Log4jDebug(TAG, "toneDebug: enabled: " + equalizer.getEnabled());
      short nbands = equalizer.getNumberOfBands();
      PlaybackEngine.Log4jDebug(TAG, "toneDebug: # of bands: " + nbands);
      short[] range = equalizer.getBandLevelRange();
      PlaybackEngine.Log4jDebug(TAG, "toneDebug: range: " + range[0] + " - " + range[1]);
      short npresets = equalizer.getNumberOfPresets();
      PlaybackEngine.Log4jDebug(TAG, "toneDebug: presets: " + npresets);

      for(short i = 0; i < nbands; i++) {
          int[] freqRange = equalizer.getBandFreqRange(i);
          short level = equalizer.getBandLevel(i);
          PlaybackEngine.Log4jDebug(TAG, "toneDebug: " + i + ": range " + freqRange[0] + " - " + freqRange[1]);
          PlaybackEngine.Log4jDebug(TAG,"toneDebug: " + i + ": level: " + level);
      }
  }
}
