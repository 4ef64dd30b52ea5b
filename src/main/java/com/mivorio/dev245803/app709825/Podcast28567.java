/*
 * Ties the shared episode-list screen to podcast 28567, with playlist and status calls that go to
 * Podcast28567_PlaylistManager's static members. A new $15 to $18 listener is made for each
 * track-info request. Three instance methods at the end give its listeners their own names for
 * ending a fetch, redrawing dialog 2 and scrolling it back to the top.
 */
package com.mivorio.dev245803.app709825;

/** The episode list of podcast 28567, with its playlist manager and its $15 to $18 as track-info listeners. */
public class Podcast28567 extends PodcastListScreen {
    public Podcast28567() {
        super("Podcast28567", R.string.Podcast28567_activity_title, R.array.Podcast28567_track_files, R.array.Podcast28567_track_titles,
                R.array.Podcast28567_track_descriptions, R.array.Podcast28567_track_types, R.layout.podcast_list_row_podcast28567);
    }

    Playlist getCurrentPlaylist() {
        // The playlist stored here is what the base class shows when PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED arrives.
        return Podcast28567_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Podcast28567_PlaylistManager.setCurrentPlaylist(playlist);
    }

    PlaylistStatus getManagerStatus() {
        return Podcast28567_PlaylistManager.getStatus(this);
    }

    boolean isExpanding() {
        return Podcast28567_PlaylistManager.isExpanding(this);
    }

    boolean isLoadingOrExpanding() {
        return Podcast28567_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isSavingOrExpanding() {
        return Podcast28567_PlaylistManager.isSavingOrExpanding(this);
    }

    StreamInfoTask.ExpandListener streamInfoListener(AudioItem item) {
        return new Podcast28567$15(this, item);
    }

    MetadataListener metadataListener(AudioItem item) {
        return new Podcast28567$16(this, item);
    }

    Runnable unreadableTrackInfo(AudioItem item) {
        return new Podcast28567$17(this, item);
    }

    Runnable noTrackInfo() {
        return new Podcast28567$18(this);
    }

    // The names that this podcast's $16 and $17 call
    void dismissLoadingDialog() {
        // This drops the pending episode and task. It does not close any dialog.
        resetTrackInfoDialog();
    }

    void refreshTrackInfoViews() {
        // This has no effect until dialog 2's view exists.
        updateTrackInfoText();
    }

    void resetTrackDisplay() {
        // This only sets the saved scroll offset to 0. The next updateTrackInfoText applies it.
        prepareTrackInfoDialog();
    }
}
