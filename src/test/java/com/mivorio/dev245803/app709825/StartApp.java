package com.mivorio.dev245803.app709825;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and prints what it shows. Surefire's default run skips this class:
 * start it by name, {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @org.junit.BeforeClass
    public static void startPodcastHost() throws java.io.IOException { podcasthost.PodcastHost.start(); }

    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("analytics session active: " + AnalyticsTracker.isSessionActive());
    }
}
