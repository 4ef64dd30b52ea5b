/*
 * Ties the shared episode-list screen to podcast 28561, with playlist and status calls that go to
 * Podcast28561_PlaylistManager's static getPlaylist, setPlaylist and getStatus. It creates a new
 * $15 to $18 listener for each track-info request. It also swaps the order of the share details
 * and gives its listeners the instance names they call to finish a fetch.
 */
package com.mivorio.dev245803.app709825;

/** The episode list of podcast 28561, with its playlist manager and its $15 to $18 as track-info listeners. */
public class Podcast28561 extends PodcastListScreen {
    public Podcast28561() {
        super("Podcast28561", R.string.Podcast28561_activity_title, R.array.Podcast28561_track_files, R.array.Podcast28561_track_titles,
                R.array.Podcast28561_track_descriptions, R.array.Podcast28561_track_types, R.layout.podcast_list_row_podcast28561);
    }

    Playlist getCurrentPlaylist() {
        // The manager's static slot is shared by every instance of this screen, and it outlives
        // any single activity.
        return Podcast28561_PlaylistManager.getPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Podcast28561_PlaylistManager.setPlaylist(playlist);
    }

    PlaylistStatus getManagerStatus() {
        return Podcast28561_PlaylistManager.getStatus(this);
    }

    boolean isExpanding() {
        return Podcast28561_PlaylistManager.isExpanding(this);
    }

    boolean isLoadingOrExpanding() {
        return Podcast28561_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isSavingOrExpanding() {
        return Podcast28561_PlaylistManager.isSavingOrExpanding(this);
    }

    StreamInfoTask.ExpandListener streamInfoListener(AudioItem item) {
        return new Podcast28561$15(this, item);
    }

    MetadataListener metadataListener(AudioItem item) {
        return new Podcast28561$16(this, item);
    }

    Runnable unreadableTrackInfo(AudioItem item) {
        return new Podcast28561$17(this, item);
    }

    Runnable noTrackInfo() {
        return new Podcast28561$18(this);
    }

    /** This podcast's share text names the artist before the album. */
    String[] shareDetails(AudioItem item, String date) {
        // The base class joins the non-empty entries in order. For example, artist "Ann", album
        // "Live" and date "Jan 5" give "Title (Ann, Live, Jan 5) uri", where the default order
        // would give "(Live, Ann, Jan 5)".
        return new String[] {item.artist, item.album, date};
    }

    // The names that this podcast's $16 and $17 call
    void clearLoading() {
        // This clears the pending episode and task, so a later track-info request starts from
        // scratch.
        resetTrackInfoDialog();
    }

    /**
     * This does nothing until dialog 2 has been built.
     */
    void refreshTrackInfoFields() {
        updateTrackInfoText();
    }
}
