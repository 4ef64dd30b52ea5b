/*
 * Handles loaded metadata for one AudioItem: it removes dialog 3, calls access$4600, fills the
 * activity's track-info fields and shows dialog 2. The title and description come from the item.
 * Artist, album and year come from trackInfo, or are cleared to empty strings when it is null, so
 * nothing from an earlier item remains. The Shoutcast field is always cleared.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28568$16 implements MetadataListener {
    Podcast28568$16(final Podcast28568 thisActivity, final AudioItem val$item) {
        this.val$item = val$item;
        this.thisActivity = thisActivity;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        thisActivity.removeDialog(3);
        Podcast28568.access$4600(thisActivity);
        thisActivity.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            thisActivity.trackInfoArtist = trackInfo.artist;
            thisActivity.trackInfoAlbum = trackInfo.album;
            thisActivity.trackInfoYear = trackInfo.year;
        } else {
            thisActivity.trackInfoArtist = "";
            thisActivity.trackInfoAlbum = "";
            thisActivity.trackInfoYear = "";
        }
        thisActivity.trackInfoShoutcast = "";
        thisActivity.trackInfoDescription = val$item.description;
        Podcast28568.access$4400(thisActivity);
        thisActivity.showingTrackInfo = true;
        Podcast28568.access$4800(thisActivity);
        thisActivity.showDialog(2);
    }

    final Podcast28568 thisActivity;
    final AudioItem val$item;
}
