/*
 * Follows the same launch flow as the non-Unity activity: it validates the partner ID and genre
 * extras, shows an ObbelioAdPlayerView and plays. Its inline listener relays each ad event through
 * sendMessage. showAd gives Unity code a static entry point that packs the three extras into an
 * intent.
 */
package com.obbelio.syndication.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.obbelio.syndication.ObbelioAdListener;
import com.obbelio.syndication.ObbelioAdPlayerView;

/**
 * Unity-facing variant of the ad activity. It forwards each ad event to the Unity object
 * ObbelioAdPlayer and closes on completion or error.
 */
public class ObbelioAdPlayerActivity extends Activity {
    public static final String EXTRA_PARTNER_ID = "EXTRA_PARTNER_ID";
    public static final String EXTRA_GENRE = "EXTRA_GENRE";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static final String COUNTDOWN_TAG = "{COUNTDOWN}";

    private ObbelioAdPlayerView playerView;
    private static final String TAG = "ObbelioAdPlayerActivity";
    private ObbelioAdListener adListener = new ObbelioAdListener() {
        @Override
        public void onAdStarted() {
            sendMessage("OnAdStarted");
        }

        @Override
        public void onAdCompleted() {
            // finish() only schedules the activity to close, so the Unity message is still sent
            // afterwards from this same callback.
            finish();
            sendMessage("OnAdCompleted");
        }

        @Override
        public void onAdError() {
            finish();
            sendMessage("OnAdError");
        }

        @Override
        public void onAdClicked() {
            sendMessage("OnAdClicked");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String partnerId = getIntent().getStringExtra(EXTRA_PARTNER_ID);
        // A missing or empty partner ID or genre finishes the activity without any Unity message,
        // so Unity receives no OnAdError in that case.
        if (TextUtils.isEmpty(partnerId)) {
            Log.e(TAG, "EXTRA_PARTNER_ID extra MUST be set!");
            finish();
        } else {
            String genre = getIntent().getStringExtra(EXTRA_GENRE);
            if (TextUtils.isEmpty(genre)) {
                Log.e(TAG, "EXTRA_GENRE extra MUST be set!");
                finish();
            } else {
                playerView = new ObbelioAdPlayerView(this);
                setContentView(playerView);
                // The message extra may be null; loadAd then leaves the skin message out.
                playerView.play(partnerId, genre, getIntent().getStringExtra(EXTRA_MESSAGE));
                playerView.setAdListener(adListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.pause();
    }

    /**
     * Invokes the method named by event on the Unity object ObbelioAdPlayer with an empty
     * argument.
     */
    private static void sendMessage(String event) {
        UnityPlayer.UnitySendMessage("ObbelioAdPlayer", event, "");
    }

    /**
     * Static entry point for Unity code. The genre becomes the ad verticals parameter and the
     * message becomes the skin text.
     */
    public static void showAd(Activity activity, String partnerId, String genre, String message) {
        Intent i = new Intent(activity, ObbelioAdPlayerActivity.class);
        i.putExtra(EXTRA_PARTNER_ID, partnerId);
        i.putExtra(EXTRA_GENRE, genre);
        i.putExtra(EXTRA_MESSAGE, message);
        activity.startActivity(i);
    }
}
