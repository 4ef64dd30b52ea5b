/*
 * Ties the shared episode-list screen to podcast 28565. The constructor passes this podcast's name
 * and resource ids. The playlist and status calls go to Podcast28565_PlaylistManager's static
 * getCurrentPlaylist, setCurrentPlaylist and getStatus. A new $15 to $18 listener is made for each
 * track-info request.
 */
package com.mivorio.dev245803.app709825;

/** The episode list of podcast 28565, with its playlist manager and its $15 to $18 as track-info listeners. */
public class Podcast28565 extends PodcastListScreen {
    public Podcast28565() {
        // The resource ids go to the base class, which either builds a fixed playlist from them or
        // sends them to the manager to expand.
        super("Podcast28565", R.string.Podcast28565_activity_title, R.array.Podcast28565_track_files, R.array.Podcast28565_track_titles,
                R.array.Podcast28565_track_descriptions, R.array.Podcast28565_track_types, R.layout.podcast_list_row_podcast28565);
    }

    Playlist getCurrentPlaylist() {
        return Podcast28565_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Podcast28565_PlaylistManager.setCurrentPlaylist(playlist);
    }

    PlaylistStatus getManagerStatus() {
        // The status is read through this screen as a context each time it is needed, so it
        // reflects the manager's latest request.
        return Podcast28565_PlaylistManager.getStatus(this);
    }

    boolean isExpanding() {
        return Podcast28565_PlaylistManager.isExpanding(this);
    }

    boolean isLoadingOrExpanding() {
        return Podcast28565_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isSavingOrExpanding() {
        return Podcast28565_PlaylistManager.isSavingOrExpanding(this);
    }

    StreamInfoTask.ExpandListener streamInfoListener(AudioItem item) {
        // A new listener is made for each stream status fetch, bound to this screen and the
        // episode.
        return new Podcast28565$15(this, item);
    }

    MetadataListener metadataListener(AudioItem item) {
        return new Podcast28565$16(this, item);
    }

    Runnable unreadableTrackInfo(AudioItem item) {
        return new Podcast28565$17(this, item);
    }

    Runnable noTrackInfo() {
        // $18 takes no episode, because it runs when there is nothing to fetch.
        return new Podcast28565$18(this);
    }
}
