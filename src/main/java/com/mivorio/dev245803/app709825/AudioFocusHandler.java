/*
 * Requests music-stream audio focus with itself as the system's change listener, then maps each
 * change code to a FocusListener call: gain to onFocusGained, transient or full loss to
 * onFocusLost(false), and duckable loss to onFocusLost(true).
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

  AudioManager audioManager;
  FocusListener listener;

  public AudioFocusHandler(Context context, FocusListener listener) {
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.listener = listener;
  }

  public boolean requestFocus(int duration) {
    // Any result other than AUDIOFOCUS_REQUEST_GRANTED yields false.
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration);
  }

  @Override public void onAudioFocusChange(int focusChange) {
    // Without a listener every change is ignored; codes not in the switch also do nothing.
    if (listener == null) return;

    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        listener.onFocusGained();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // fall through
      case AudioManager.AUDIOFOCUS_LOSS:
        listener.onFocusLost(false);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        listener.onFocusLost(true);
    }
  }
}
