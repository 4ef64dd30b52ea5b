package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import podcasthost.PodcastHost;

/**
 * Test support for the podcast screens: the podcasts whose screens are in the build, and a device on which the
 * screens run as the user drives them (the stand-in podcast host, the playback and cache services bound as the
 * screens bind them, every service intent the app starts delivered, the media player given each file's length).
 */
final class PodcastScreens {

    /** The podcasts whose list and episode screens are in the build; each job's test goes through all of them. */
    static final Podcast[] PODCASTS = {
        new Podcast(28558, Podcast28558.class, Podcast28558_Episode.class),
        new Podcast(28560, Podcast28560.class, Podcast28560_Episode.class),
        new Podcast(28561, Podcast28561.class, Podcast28561_Episode.class),
        new Podcast(28565, Podcast28565.class, Podcast28565_Episode.class),
        new Podcast(28567, Podcast28567.class, Podcast28567_Episode.class),
        new Podcast(28559, Podcast28559.class, Podcast28559_Episode.class),
        new Podcast(28562, Podcast28562.class, Podcast28562_Episode.class),
        new Podcast(28563, Podcast28563.class, Podcast28563_Episode.class),
        new Podcast(28564, Podcast28564.class, Podcast28564_Episode.class),
        new Podcast(28566, Podcast28566.class, Podcast28566_Episode.class),
        new Podcast(28568, Podcast28568.class, Podcast28568_Episode.class),
    };

    static final String P = "com.mivorio.dev245803.app709825.";
    /** The host's episodes are n seconds long: episode-n.wav. */
    static final int EPISODES = 2;

    static final class Podcast {
        final int number;
        final Class<? extends Activity> listScreen;
        final Class<? extends Activity> episodeScreen;

        Podcast(int number, Class<? extends Activity> listScreen, Class<? extends Activity> episodeScreen) {
            this.number = number;
            this.listScreen = listScreen;
            this.episodeScreen = episodeScreen;
        }

        String episodeUri(int index) {
            return "http://localhost:" + PodcastHost.PORT + "/Podcast" + number + "/episode-" + (index + 1) + ".wav";
        }

        @Override
        public String toString() {
            return "Podcast" + number;
        }
    }

    /** The services of the last device of this test's application: a new device shuts them down. */
    private static ServiceController<?>[] lastServices = {};
    private static Application lastApp;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private int startId;
    private final Set<Intent> startedIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /** While set, the downloader's intents are kept here instead of run: a download that has not ended. */
    boolean holdDownloads;
    final List<Intent> heldDownloads = new ArrayList<>();

    /**
     * A fresh device for one podcast: the podcast host runs, the two services are ready to be bound and the downloads
     * folder is empty (the podcasts' episodes have the same file names).
     */
    PodcastScreens() throws IOException {
        startHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // with no downloads: the podcasts' episodes have the same file names, and all are downloaded into one folder
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).listFiles();
        for (int i = 0; downloads != null && i < downloads.length; i++) {
            downloads[i].delete();
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (int i = 0; lastApp == app && i < lastServices.length; i++) {
            lastServices[i].destroy();
        }
        lastApp = app;
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cache.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(null));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        audioService = player.get();
        lastServices = new ServiceController<?>[] {player, cache};
        // The screens bind the player with its START intent, or with a PLAY intent while unbound.
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        settle();
    }

    /** The play mode that the preferences screen sets (the episode screens read it when they start). */
    static void setDefaultPlayMode(PlayerType mode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    /** Opens a podcast's list screen from the launcher, as a click on its row there does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> openList(Podcast podcast) {
        PodcastDashboardActivity launcher = Robolectric.buildActivity(PodcastDashboardActivity.class).setup().get();
        android.widget.ListView podcasts = launcher.findViewById(R.id.podcast_list);
        int row = podcast.number - 28558;
        podcasts.performItemClick(null, row, row);
        ActivityController<T> list = (ActivityController<T>) start(shadowOf(launcher).getNextStartedActivity());
        waitFor(() -> rows(list.get()).size() == EPISODES, "the episodes listed");
        return list;
    }

    /** Downloads an episode as its screen does: its play in download mode downloads it and then plays it. */
    void download(Activity episode) {
        episode.findViewById(R.id.play).performClick();
    }

    /** Opens an episode from its podcast's list: a click on its row. */
    ActivityController<? extends Activity> openEpisode(Podcast podcast, int index) {
        return openEpisode(openList(podcast).get(), index);
    }

    ActivityController<? extends Activity> openEpisode(Activity list, int index) {
        rows(list).get(index).performClick();
        settle();
        return start(shadowOf(list).getNextStartedActivity());
    }

    /** Starts the screen that an intent names (the next one a screen started), as the system does. */
    ActivityController<? extends Activity> start(Intent intent) {
        assertNotNull("no screen started", intent);
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of a list screen's episode list. */
    static List<View> rows(Activity list) {
        ViewGroup recycler = list.findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /** Long-presses a view and gives the titles of the context menu that opens; the menu stays open. */
    List<String> contextMenu(View view) {
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(view.performLongClick());
        settle();
        assertEquals("no context menu opened", shown + 1, ShadowDialog.getShownDialogs().size());
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a view and chooses an item of its context menu by title. */
    void chooseFromContextMenu(View view, String title) {
        List<String> titles = contextMenu(view);
        assertTrue(title + " not in " + titles, titles.contains(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        settle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs what the app has started: service intents, tasks and the main thread, until nothing is left. */
    void settle() {
        startHost();
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = deliverStartedServices() ? 0 : quiet + 1;
            sleep();
        }
    }

    /** Lets time pass on the main thread (the player's position and its end), then settles. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void waitFor(BooleanSupplier condition, String what) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** The podcast host at its port; another test run on this machine may be serving the same podcasts there. */
    private static void startHost() {
        try {
            PodcastHost.start();
        } catch (IOException portTakenByAnotherRun) {
            // its host answers until it stops; the next call starts this one
        }
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            // Robolectric also lists bound intents as started: a screen that starts and then binds with one
            // intent (a PLAY while unbound) started the service once.
            if (!startedIntents.add(intent)) {
                continue;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else if (holdDownloads && service.equals(FileDownloader.class.getName())) {
                heldDownloads.add(intent);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
