/*
 * Shows the track-info dialog for an item without any metadata: only the title and description are
 * filled, and the other fields are set to empty strings.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28563$17 implements Runnable {
    final com.mivorio.dev245803.app709825.Podcast28563 owner;
    final AudioItem item;

    Podcast28563$17(Podcast28563 _owner, AudioItem audioItem) {
        owner = _owner;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Unlike the metadata listener, this prepares the dialog before filling the fields and
        // refreshing the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
};
