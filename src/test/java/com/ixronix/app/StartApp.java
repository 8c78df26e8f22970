/*
 * Runs the launch path once and prints what it finds instead of asserting. Each screen is built
 * from an intent by open(), and the splash's pending start is released by advancing the main
 * looper clock. print() then reports each panel's visibility followed by its texts.
 */
package com.ixronix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn test -Dtest=StartApp), not a test: starts the app under Robolectric
 * from the manifest's launcher entry, lets the splash's 3 s pass and prints the main screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.ixronix.app");
        Activity splash = open(launch);
        // Exactly 3 s reaches the splash's 3000 ms delay; with less, getNextStartedActivity would
        // give null and open() would throw a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        System.out.println("splash finished: " + splash.isFinishing());
        System.out.println("WebView loads: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        print(main, "loading panel", R.id.loadingLayout, R.id.loadingText);
        print(main, "error page", R.id.errorLayout, R.id.errorTitle, R.id.errorMessage);
    }

    private static Activity open(Intent intent) throws Exception {
        // The screen class comes from the intent's component, so the manifest and the splash
        // decide what opens.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("started " + screen.getSimpleName() + " (" + activity.getTitle() + ")");
        return activity;
    }

    private static void print(Activity activity, String name, int panel, int... texts) {
        StringBuilder line = new StringBuilder(name).append(": ");
        // Only VISIBLE counts as shown; INVISIBLE and GONE both print "hidden".
        line.append(activity.findViewById(panel).getVisibility() == View.VISIBLE ? "shown" : "hidden");
        for (int id : texts) {
            // Every id in texts must be a TextView, or the cast throws.
            line.append(" | ").append(((TextView) activity.findViewById(id)).getText());
        }
        System.out.println(line);
    }
}
