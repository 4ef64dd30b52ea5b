/*
 * Receives the stream-expansion result for one audio item: on success it passes the item and the
 * ShoutcastInfo to Podcast28558.onTrackInfoLoaded; status -3 or -1 stores the message in
 * lastBadHtml, and other statuses are ignored.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28558$15 implements StreamExpander.ExpandListener {
    final Podcast28558 outer;
    final AudioItem item;

    Podcast28558$15(Podcast28558 podcast, AudioItem itemvar) {
        outer   = podcast;
        item    = itemvar;
    }

    @Override
    public final void onExpanded(ShoutcastInfo shoutcast) {
        Podcast28558.onTrackInfoLoaded(outer, item, shoutcast);
    }

    @Override
    public final void onExpandError(String msg, int status) {
        switch (status) {
            case -3:
            case -1:
                outer.lastBadHtml = msg;
                return;
        }
    }
}
