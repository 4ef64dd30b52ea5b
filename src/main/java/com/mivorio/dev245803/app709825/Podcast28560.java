/*
 * Ties the shared episode-list screen to podcast 28560. The constructor gives PodcastListScreen
 * the podcast's name, resource arrays and row layout. The playlist and status calls read the
 * static state of Podcast28560_PlaylistManager. Each listener factory wraps this screen and an
 * episode in a new $15 to $18 instance, and the static methods at the end pass those listeners'
 * calls on to the screen's track-info methods.
 */
package com.mivorio.dev245803.app709825;

/** The episode list of podcast 28560, with its playlist manager and its $15 to $18 as track-info listeners. */
public class Podcast28560 extends PodcastListScreen {
    public Podcast28560() {
        // The name "Podcast28560" also builds the manager's action prefix and the playlist and
        // cache file names in the base class.
        super("Podcast28560", R.string.Podcast28560_activity_title, R.array.Podcast28560_track_files, R.array.Podcast28560_track_titles,
                R.array.Podcast28560_track_descriptions, R.array.Podcast28560_track_types, R.layout.podcast_list_row_podcast28560);
    }

    Playlist getCurrentPlaylist() {
        // This manager's static slot is named getLastPlaylist and setLastPlaylist, and its status
        // call is readStatus; the other podcasts use other names for the same roles.
        return Podcast28560_PlaylistManager.getLastPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Podcast28560_PlaylistManager.setLastPlaylist(playlist);
    }

    PlaylistStatus getManagerStatus() {
        return Podcast28560_PlaylistManager.readStatus(this);
    }

    boolean isExpanding() {
        return Podcast28560_PlaylistManager.isExpanding(this);
    }

    boolean isLoadingOrExpanding() {
        return Podcast28560_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isSavingOrExpanding() {
        return Podcast28560_PlaylistManager.isSavingOrExpanding(this);
    }

    StreamInfoTask.ExpandListener streamInfoListener(AudioItem item) {
        // Every call makes a new listener for the given episode, so two fetches never share one.
        return new Podcast28560$15(this, item);
    }

    MetadataListener metadataListener(AudioItem item) {
        return new Podcast28560$16(this, item);
    }

    Runnable unreadableTrackInfo(AudioItem item) {
        return new Podcast28560$17(this, item);
    }

    Runnable noTrackInfo() {
        return new Podcast28560$18(this);
    }

    // The static names that this podcast's $15 to $17 call
    static void showTrackInfo(Podcast28560 podcast, AudioItem item, ShoutcastInfo info) {
        // The instance method posts its work to the main thread, so a listener may call this from
        // a background thread.
        podcast.showTrackInfo(item, info);
    }

    static void resetTrackInfoState(Podcast28560 podcast) {
        podcast.resetTrackInfoDialog();
    }

    static void updateTrackInfoDisplay(Podcast28560 podcast) {
        podcast.updateTrackInfoText();
    }

    static void ensureTrackInfoLayout(Podcast28560 podcast) {
        podcast.prepareTrackInfoDialog();
    }
}
