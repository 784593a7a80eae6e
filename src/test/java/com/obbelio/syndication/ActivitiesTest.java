/*
 * Robolectric tests for ObbelioAdPlayerActivity and its Unity variant, driven through their real
 * lifecycle by explicit intents. The tests never inspect the ad directly: they read ShadowLog for
 * AdView's call log, the UnityPlayer messages and the activities' error logs. Time moves only when
 * idleFor advances the paused main looper, and AdView's ad clock and event posts run on that
 * looper. The static helpers here are also used by AdPlayerViewTest and StartAd.
 */
package com.obbelio.syndication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.liverail.library.AdView;
import com.liverail.library.events.VPAIDEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * Fully qualified because the Unity variant has the same simple name as
     * ObbelioAdPlayerActivity in this package.
     */
    private static final Class<? extends Activity> UNITY =
            com.obbelio.syndication.unity.ObbelioAdPlayerActivity.class;

    /**
     * Returns the message texts for one tag in the order they were logged. Exact counts such as
     * the four errors below depend on Robolectric clearing ShadowLog between tests.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due. idleFor(0) runs
     * only what is already posted, such as the events AdView fires.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first "initAd" line, which holds the parameter map's toString, so callers check
     * "KEY=value" substrings. If initAd was never called, get() throws and the test fails.
     */
    static String adRequest() {
        return logs("AdView").stream().filter(m -> m.startsWith("initAd")).findFirst().get();
    }

    /**
     * Passes null or "" extras through unchanged, so tests can build launches that are missing a
     * partner or a genre.
     */
    static Intent intent(Class<? extends Activity> type, String partner, String genre) {
        return new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(ObbelioAdPlayerActivity.EXTRA_PARTNER_ID, partner)
                .putExtra(ObbelioAdPlayerActivity.EXTRA_GENRE, genre);
    }

    /**
     * Assumes the player view is the first child of the content root. Any other layout fails with
     * a ClassCastException.
     */
    static ObbelioAdPlayerView playerOf(Activity activity) {
        return (ObbelioAdPlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void activityPlaysRequestedAdAndFinishesWhenItCompletes() {
        Intent intent = intent(ObbelioAdPlayerActivity.class, "acme", "sports")
                .putExtra(ObbelioAdPlayerActivity.EXTRA_MESSAGE, "Back in {COUNTDOWN}");
        ActivityController<ObbelioAdPlayerActivity> controller =
                Robolectric.buildActivity(ObbelioAdPlayerActivity.class, intent).setup();
        // Lets the work posted during setup run before the request log is read.
        idleFor(0);
        String request = adRequest();
        for (String param : new String[] {"LR_PUBLISHER_ID=YOUR_LIVERAIL_PUBLISHER_ID", "LR_CONTENT=6",
                "LR_LAYOUT_SKIN_MESSAGE=Back in {COUNTDOWN}", "LR_VERTICALS=sports", "LR_VIDEO_POSITION=0"}) {
            // Uses the full request as the failure message, so a missing pair shows what was
            // actually sent.
            assertTrue(request, request.contains(param));
        }
        // The ad must not finish while the activity is paused, even after twice its length. This
        // holds only if pausing stops AdView's clock, because pauseAd removes the completion
        // callback.
        controller.pause();
        idleFor(2 * AdView.AD_LENGTH_MS);
        assertFalse(controller.get().isFinishing());
        controller.resume();
        // After resume, one full ad length is enough. The time left is stored at pause, so no
        // paused time counts toward the ad.
        idleFor(AdView.AD_LENGTH_MS);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unityActivityForwardsEachEventToUnityAndFinishes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.obbelio.syndication.unity.ObbelioAdPlayerActivity.showAd(host, "acme", "sports", "hi");
        // showAd only asks the host to start an activity. The shadow captures that intent instead
        // of launching it, so the test builds the activity from it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UNITY.getName(), intent.getComponent().getClassName());
        assertEquals("hi", intent.getStringExtra(ObbelioAdPlayerActivity.EXTRA_MESSAGE));

        Activity activity = Robolectric.buildActivity(UNITY, intent).setup().get();
        idleFor(0);
        // The click must land while the ad is playing. Otherwise AdView fires no AdClickThru and
        // "OnAdClicked" would not appear between started and completed.
        playerOf(activity).adView.performClick();
        idleFor(AdView.AD_LENGTH_MS);
        assertEquals(Arrays.asList("ObbelioAdPlayer.OnAdStarted()", "ObbelioAdPlayer.OnAdClicked()",
                "ObbelioAdPlayer.OnAdCompleted()"), logs("UnityPlayer"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPartnerOrGenreClosesEachActivityAtOnce() {
        for (Class<? extends Activity> type : Arrays.asList(ObbelioAdPlayerActivity.class, UNITY)) {
            for (Intent intent : Arrays.asList(intent(type, null, "sports"), intent(type, "acme", ""))) {
                // Android skips onStart and onResume for an activity that finished in onCreate.
                Activity activity = Robolectric.buildActivity(type, intent).create().get();
                // Covers four launches: each activity type with no partner and with an empty
                // genre.
                assertTrue(activity.isFinishing());
                // No player view was added before the activity finished.
                assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
            }
        }
        // Requires exactly one error log per rejected launch.
        assertEquals(4, ShadowLog.getLogsForTag("ObbelioAdPlayerActivity").stream()
                .filter(item -> item.type == Log.ERROR).count());
        // Rejected Unity launches send nothing to Unity, not even a start.
        assertTrue(logs("UnityPlayer").isEmpty());
    }

    @Test
    public void adErrorFinishesEachActivity() {
        for (Class<? extends Activity> type : Arrays.asList(ObbelioAdPlayerActivity.class, UNITY)) {
            Activity activity = Robolectric.buildActivity(type, intent(type, "acme", "sports")).setup().get();
            idleFor(0);
            // Delivers an AdError straight to a PlayerEventListener for the view, without going
            // through AdView, to check that an error alone finishes the activity.
            new PlayerEventListener(playerOf(activity)).onEvent(new VPAIDEvent("AdError"));
            assertTrue(activity.isFinishing());
        }
        // Only the Unity iteration produces these two messages, so the plain activity must send
        // nothing to Unity.
        assertEquals(Arrays.asList("ObbelioAdPlayer.OnAdStarted()", "ObbelioAdPlayer.OnAdError()"),
                logs("UnityPlayer"));
    }
}
