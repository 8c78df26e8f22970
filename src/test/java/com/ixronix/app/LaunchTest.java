/*
 * Starts the app through Robolectric from the manifest's launcher intent and checks three things.
 * The splash screen must start the main screen exactly at the 3000 ms mark, not at 2999 ms, and
 * the main layout must expose the expected view types. The second test checks that leaving the
 * splash before the mark starts nothing.
 */
package com.ixronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSplashThenMainAfterThreeSeconds() throws Exception {
        // Resolving the launcher entry checks the manifest's routing instead of naming
        // SplashActivity directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.ixronix.app");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // The uptime is read before setup, so the wait below is measured from launch: if setup
        // moved the clock, subtracting the current uptime takes that time off the 2999 ms.
        long launched = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // One millisecond short of the delay, no activity may have been started and the splash
        // must still be alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launched + 2999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The extra millisecond reaches 3000 ms, so the start is posted with a delay of exactly
        // 3000 ms: at least 3000 because of the check above, at most 3000 because of the one
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Main is built from the intent the splash sent, so whatever that intent carries reaches
        // it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.webView) instanceof WebView);
        assertTrue(main.findViewById(R.id.loadingLayout) instanceof LinearLayout);
        assertTrue(main.findViewById(R.id.loadingProgress) instanceof ProgressBar);
        assertTrue(main.findViewById(R.id.loadingText) instanceof TextView);
        assertTrue(main.findViewById(R.id.errorLayout) instanceof LinearLayout);
        assertTrue(main.findViewById(R.id.errorTitle) instanceof TextView);
        assertTrue(main.findViewById(R.id.errorMessage) instanceof TextView);
        assertTrue(main.findViewById(R.id.errorRetryBtn) instanceof Button);
    }

    @Test
    public void splashClosedWithinThreeSecondsOpensNothing() {
        // setup() runs the whole lifecycle up to resumed, so the splash has already scheduled its
        // pending start.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The user leaves after 1 s; either this back press or the teardown that follows must
        // cancel the pending start, since idling 3 s more passes the 3000 ms mark.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
