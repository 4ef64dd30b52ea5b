/*
 * When metadata for one audio item arrives, fills the podcast's track-info fields, calls
 * removeDialog(3) and then showDialog(2).
 */
package com.mivorio.dev245803.app709825;

final class Podcast28562$16 implements MetadataListener {
    final Podcast28562 podcast;
    final AudioItem audioItem;

    Podcast28562$16(Podcast28562 podcast28562, AudioItem audioItem) {
        this.podcast = podcast28562;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfoView();
        this.podcast.trackInfoTitle = this.audioItem.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // item are overwritten.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        // Fields are set before prepareTrackInfoDialog and updateTrackInfoView so both read the
        // new values, and showDialog(2) comes last.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        this.podcast.updateTrackInfoView();
        this.podcast.showDialog(2);
    }
}
