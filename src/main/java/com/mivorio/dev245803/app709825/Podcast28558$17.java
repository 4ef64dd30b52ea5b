/*
 * Shows track info for one item without loaded metadata: it closes dialog 3 and the progress
 * indicator, fills the title and description from the item with the other fields empty, refreshes
 * the menu and opens dialog 2. Unlike the metadata callback, it calls resetTrackInfo before the
 * fields are set.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28558$17 implements Runnable {
    final Podcast28558 outer;
    final AudioItem item;

    Podcast28558$17(Podcast28558 podcast, AudioItem itemvar) {
        outer   = podcast;
        item    = itemvar;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast28558.hideTrackInfoProgress(outer);
        Podcast28558.resetTrackInfo(outer);
        outer.trackTitle 			= item.title;
        outer.trackArtist			= "";
        outer.trackAlbum			= "";
        outer.trackYear				= "";
        outer.trackShoutcast		= "";
        outer.trackDescription		= item.description;
        Podcast28558.updateTrackInfoMenu(outer);
        outer.showingTrackInfo		= true;
        outer.showDialog(2);
    }
}
