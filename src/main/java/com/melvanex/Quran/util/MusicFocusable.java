/*
 * Callbacks telling an implementer it gained or lost audio focus.
 */
package com.melvanex.Quran.util;

public interface MusicFocusable {

  void onGainedAudioFocus();

  void onLostAudioFocus(boolean canDuck);
}
