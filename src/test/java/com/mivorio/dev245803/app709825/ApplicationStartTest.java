/*
 * Boots the app under Robolectric and checks three things. The application object is a
 * MivorioApplication, AnalyticsTracker reports an active session, and Robolectric's captured log
 * holds a line under the "Analytics" tag that starts with "event app_launch".
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startStartsTheAnalyticsSessionAndLogsTheLaunch() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertTrue(AnalyticsTracker.isSessionActive());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.startsWith("event app_launch")));
    }
}
