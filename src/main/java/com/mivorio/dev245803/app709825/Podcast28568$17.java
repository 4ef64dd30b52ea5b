/*
 * Fills the activity's track-info fields from one AudioItem alone, clearing the artist, album,
 * year and Shoutcast text to empty strings, then sets showingTrackInfo and shows dialog 2. Unlike
 * Podcast28568$16, it calls access$4800 before setting the fields.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28568$17 implements Runnable {
    final Podcast28568 this$0;
    final AudioItem val$item;

    Podcast28568$17(final Podcast28568 thisActivity, final AudioItem val$item) {
        this.this$0 = thisActivity;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast28568.access$4600(this$0);
        Podcast28568.access$4800(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast28568.access$4400(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
