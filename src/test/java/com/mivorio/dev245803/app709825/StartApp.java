/*
 * Runs the app without assertions and reports what it shows. It prints the application class and
 * whether an analytics session is active. It resolves the LAUNCHER screen through the package
 * manager. It then renders that screen, the first podcast's episode list and that list's first
 * episode, printing each screen's visible texts and writing each to a PNG under target.
 */
package com.mivorio.dev245803.app709825;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: opens the LAUNCHER screen, prints the texts on it and writes a screenshot to
 * target/start-screen.png. Surefire's default run skips this class: start it by name,
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Starts the host once for the class. PodcastScreens ignores a taken port, but an IOException
     * here fails the class.
     */
    @org.junit.BeforeClass
    public static void startPodcastHost() throws java.io.IOException { podcasthost.PodcastHost.start(); }

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("analytics session active: " + AnalyticsTracker.isSessionActive());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher screen is looked up from the manifest and loaded by class name, so this
        // runs whichever activity is declared as LAUNCHER.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup takes the screen through to visible, so its decor view is laid out and has the
        // size the bitmap needs.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();

        show(activity, "target/start-screen.png");

        // The first podcast, as a click on its row opens it: its list of episodes, then its first episode.
        PodcastScreens device = new PodcastScreens();
        // PODCASTS[0] is Podcast28558, row 0 of the dashboard list. openList waits until both
        // episode rows are listed.
        Activity list = device.openList(PodcastScreens.PODCASTS[0]).get();
        show(list, "target/podcast-screen.png");
        show(device.openEpisode(list, 0).get(), "target/episode-screen.png");
    }

    private static void show(Activity activity, String screenshot) throws java.io.IOException {
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // With GraphicsMode NATIVE, draw paints real pixels into this ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot);
    }

    /**
     * Walks the tree depth first and prints each shown, non-empty TextView. Hidden groups are
     * still walked, but their texts fail isShown and are not printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
