/*
 * When metadata for an item finishes loading, removes dialog 3, fills the owner's track-info
 * fields from the item and the TrackInfo, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28563$16 implements MetadataListener {

    final com.mivorio.dev245803.app709825.Podcast28563 owner;
    final AudioItem item;

    Podcast28563$16(Podcast28563 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with the artist, album and year set to empty
        // strings.
        if (null!=info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this path only handles file metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated, and showingTrackInfo is
        // set to true before the dialog is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
