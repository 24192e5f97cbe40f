/*
 * Redraws the panel of the activity's static instance on each run; INSTANCE is one shared Runnable
 * to post.
 */
package app.automaton;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * Refreshes the panel of {@link FullscreenActivity}
 */
public final class RefreshTask implements Runnable {

  public static final RefreshTask INSTANCE = new RefreshTask();

  @Override public final void run() {
    FullscreenActivity.instance.panel.refresh();
  }
}
