/*
 * Shows track info for one item without loaded metadata: it closes dialog 3 and the progress
 * indicator, fills the title and description from the item with the other trackInfo fields empty,
 * refreshes the menu and opens dialog 2. Unlike the metadata callback, it calls resetTrackInfo
 * before the fields are set.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28559$17 implements Runnable {
    final Podcast28559 outer;
    final AudioItem item;

    Podcast28559$17(Podcast28559 podcast, AudioItem itemvar) {
        outer   = podcast;
        item    = itemvar;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast28559.hideTrackInfoProgress(outer);
        Podcast28559.resetTrackInfo(outer);
        outer.trackInfoTitle             = item.title;
        outer.trackInfoArtist			= "";
        outer.trackInfoAlbum			= "";
        outer.trackInfoYear			= "";
        outer.trackInfoShoutcast		= "";
        outer.trackInfoDescription	= item.description;
        Podcast28559.updateTrackInfoMenu(outer);
        outer.showingTrackInfo		= true;
        outer.showDialog(2);
    }
}
