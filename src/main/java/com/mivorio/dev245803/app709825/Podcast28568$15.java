/*
 * Listens for a stream-info lookup on behalf of one AudioItem in a Podcast28568 activity. A result
 * is handed, together with the item, to access$2600. An error with code -3 or -1 keeps its message
 * in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28568$15 implements StreamInfoTask.ExpandListener {
    Podcast28568$15(final Podcast28568 thisActivity, final AudioItem val$item) {
        this.val$item = val$item;
        this.thisActivity = thisActivity;
    }

    @Override
    public final void onTrackResult(final ShoutcastInfo trackInfo) {
        Podcast28568.access$2600(thisActivity, val$item, trackInfo);
    }

    @Override
    public final void onTrackError(final String msg, final int errorCode) {
        switch (errorCode) {
            case -3: // Fall through
            case -1:
                thisActivity.lastBadHtml = msg;
                break;
        }
    }

    final Podcast28568 thisActivity;
    final AudioItem val$item;
}
