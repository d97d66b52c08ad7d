/*
 * Holds a text key, an audio key and a key name for one book; accessors set and read them with no
 * checks, and each stays null until set.
 */
package gov.welbelio.nls.playbackengine.model;

import java.security.Key;

/**
 * The <code>AOFile</code> object represents the AO.XML object in the DTB
 */

public class AOFile {
  private Key textAESKey;
  private Key audioAESKey;
  private String keyName;

  public Key getTextAESKey() {
    return textAESKey;
  }

  public void setTextAESKey(Key textAESKey) {
    this.textAESKey = textAESKey;
  }

  public Key getAudioAESKey() {
    return audioAESKey;
  }

  public void setAudioAESKey(Key audioAESKey) {
    this.audioAESKey = audioAESKey;
  }

  public String getKeyName() {
    return keyName;
  }

  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }
}
