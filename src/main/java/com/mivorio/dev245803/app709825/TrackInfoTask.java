package com.mivorio.dev245803.app709825;

/**
 * A task that a list screen keeps while its "getting track info" dialog shows, and cancels when
 * the dialog is cancelled or the screen goes. AsyncTask's cancel(boolean) implements it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
