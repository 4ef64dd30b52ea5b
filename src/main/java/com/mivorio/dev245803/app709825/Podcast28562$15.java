/*
 * Receives the results of a stream-info lookup for one audio item: shoutcast info is passed to the
 * podcast's showTrackInfo together with that item.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28562$15 implements StreamInfoTask.ExpandListener {
    final Podcast28562 podcast;
    final AudioItem audioItem;

    Podcast28562$15(Podcast28562 podcast28562, AudioItem audioItem) {
        this.podcast = podcast28562;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.podcast.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 store the error text in lastBadHtml; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = str;
            default:
        }
    }
}
