/*
 * A Runnable that starts a stored Animation on a View, keeping the view only through a
 * WeakReference so a pending task does not keep it reachable.
 */
package com.mivorio.dev245803.app709825;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public AnimationStarter(View view, Animation animation) {
    viewRef = new WeakReference<View>(view);
    this.animation = animation;
  }

  @Override public final void run() {
    final View view = viewRef.get();
    final Animation animation = this.animation;
    // Skips a collected view, a null animation or a GONE view.
    if (view != null && animation != null && view.getVisibility() != View.GONE) {
      view.startAnimation(animation);
    }
  }
}
