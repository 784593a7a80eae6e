/*
 * A manual run outside the suite. Which activity is launched depends on system properties, and a
 * property that is not given reaches the activity as a null extra, which makes it finish in
 * onCreate. In that case only the final "activity finished" line is printed.
 */
package com.obbelio.syndication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, not run with the tests: starts the ad activity as Android would, with the
 * extras from -Dpartner, -Dgenre and -Dmessage (the Unity one through showAd with -Dunity=true),
 * plays the ad, clicks it once and prints the log. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAd {

    @Test
    public void run() throws InterruptedException {
        // Echoes every Log call to standard output as it happens.
        ShadowLog.stream = System.out;
        String partner = System.getProperty("partner");
        String genre = System.getProperty("genre");
        String message = System.getProperty("message");
        Class<? extends Activity> type;
        Intent intent;
        // Boolean.getBoolean is true only when the property "unity" equals "true", ignoring case.
        if (Boolean.getBoolean("unity")) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            com.obbelio.syndication.unity.ObbelioAdPlayerActivity.showAd(host, partner, genre, message);
            intent = shadowOf(host).getNextStartedActivity();
            type = com.obbelio.syndication.unity.ObbelioAdPlayerActivity.class;
        } else {
            type = ObbelioAdPlayerActivity.class;
            intent = ActivitiesTest.intent(type, partner, genre)
                    .putExtra(ObbelioAdPlayerActivity.EXTRA_MESSAGE, message);
        }
        // Android skips onStart and onResume for an activity that finished in onCreate.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        // Mirrors Android, which runs no further lifecycle steps for an activity that finished in
        // onCreate.
        if (!activity.isFinishing()) {
            // Runs the same steps that setup() runs after create.
            controller.start().postCreate(null).resume().visible();
            ObbelioAdPlayerView view = ActivitiesTest.playerOf(activity);
            ActivitiesTest.idleFor(0);
            view.adView.performClick();
            // 60 seconds of looper time covers the 15-second ad and its completion.
            ActivitiesTest.idleFor(60000);
            // The last tracking request shuts the executor down once it is sent.
            view.executor.awaitTermination(30, TimeUnit.SECONDS);
        }
        System.out.println("activity finished: " + activity.isFinishing());
    }
}
