/*
 * Checks the launcher screen and the Up navigation shared by screens built on MivorioActivity. The
 * first test resolves the app's launcher intent, opens the dashboard with it, reads its podcast
 * list and clicks a row. The second test drives a small subclass whose parent list comes from a
 * resource array and whose detail flag comes from its intent. It then checks Up from both kinds of
 * screen and the parent check on the dashboard itself.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PodcastDashboardActivityTest {

    @Test
    public void launcherListsThePodcastsAndOpensTheChosenOne() {
        // Restricting the intent to the app's own package means resolution can only find this
        // app's launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(PodcastDashboardActivity.class.getName(), launcher.activityInfo.name);

        PodcastDashboardActivity activity = Robolectric.buildActivity(PodcastDashboardActivity.class, main).setup().get();
        ListView list = activity.findViewById(R.id.podcast_list);
        // The eleven entries run from Podcast 28558 at position 0 to Podcast 28568 at position 10,
        // one number per position.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Podcast 28558", list.getAdapter().getItem(0));
        assertEquals("Podcast 28568", list.getAdapter().getItem(10));
        // Opening the dashboard is expected to log a page view naming the Dashboard under the
        // Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("page_view") && log.msg.contains("Dashboard")));

        // Position 2 maps to number 28558 + 2 = 28560, so the started class is the package name
        // followed by ".Podcast28560".
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Podcast28560", started.getComponent().getClassName());
    }

    @Test
    public void upGoesToTheStartScreenOrClosesADetailScreen() {
        UpScreen list = Robolectric.buildActivity(UpScreen.class).setup().get();
        // The subclass's parent list must be reachable for Up to start a parent instead of only
        // finishing.
        assertTrue(list.isParentReachable());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastDashboardActivity.class.getName(), up.getComponent().getClassName());
        // Up from a list screen starts the dashboard with CLEAR_TOP, so activities above an
        // existing dashboard are dropped rather than a second one stacked, and the list screen
        // itself finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(list.isFinishing());

        // The detail extra turns isDetailActivity on, and Up then only finishes the screen without
        // starting anything.
        UpScreen detail = Robolectric.buildActivity(UpScreen.class, new Intent().putExtra("detail", true)).setup().get();
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());

        PodcastDashboardActivity root = Robolectric.buildActivity(PodcastDashboardActivity.class).setup().get();
        // The same checker with the same key is expected to find no reachable parent for the
        // dashboard.
        assertFalse(new MivorioActivity.ParentChecker().isParentReachable(root, "material"));
    }

    /** A screen below the start screen, as the podcast screens are. */
    public static class UpScreen extends MivorioActivity {
        /**
         * Static, so one checker serves every UpScreen instance.
         */
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

        /**
         * The overrides leave the content view empty, turn the toolbar on, take the parents from
         * the activity_000_classes array and report "Podcast" for both analytics values.
         */
        @Override protected void setContentView() { }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }
        @Override protected boolean isDetailActivity() { return getIntent().getBooleanExtra("detail", false); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
        @Override protected String getActivityTitleForAnalytics() { return "Podcast"; }
        @Override protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) { }
    }
}
