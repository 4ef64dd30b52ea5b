/*
 * AudioFocusHandler passes canDuck true only for a duckable loss.
 */
package com.mivorio.dev245803.app709825;

public interface FocusListener {

  void onFocusGained();

  void onFocusLost(boolean canDuck);
}
