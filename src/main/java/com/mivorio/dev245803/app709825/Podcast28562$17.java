/*
 * Fills the podcast's track-info fields for one audio item with only its title and description,
 * then calls showDialog(2).
 */
package com.mivorio.dev245803.app709825;

final class Podcast28562$17 implements Runnable {
    final Podcast28562 podcast;
    final AudioItem audioItem;

    Podcast28562$17(Podcast28562 podcast28562, AudioItem audioItem) {
        this.podcast = podcast28562;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfoView();
        this.podcast.updateTrackInfoView();
        this.podcast.trackInfoTitle = this.audioItem.title;
        // No metadata is consulted here, so artist, album, year and shoutcast are always blank.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
