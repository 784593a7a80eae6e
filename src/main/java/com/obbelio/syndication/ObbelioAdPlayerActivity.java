/*
 * Full-screen host for ObbelioAdPlayerView. onCreate reads the partner ID, genre and optional
 * message from the launching intent, starts playback and attaches an ActivityAdListener, so the
 * activity finishes when the ad completes or errors. onPause and onResume forward to the view's
 * pause and resume, which act only while an ad is playing.
 */
package com.obbelio.syndication;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class ObbelioAdPlayerActivity extends Activity {
    public static final String EXTRA_PARTNER_ID = "EXTRA_PARTNER_ID";
    public static final String EXTRA_GENRE = "EXTRA_GENRE";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static final String COUNTDOWN_TAG = "{COUNTDOWN}";

    private ObbelioAdPlayerView playerView;
    private static final String LOG_TAG = "ObbelioAdPlayerActivity";
    private ObbelioAdListener adListener = new ActivityAdListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String partnerId = getIntent().getStringExtra(EXTRA_PARTNER_ID);
        // The partner ID is checked before the genre, so if both are missing only the partner
        // error is logged. Either one being null or empty ends the activity without creating a
        // player view.
        if (TextUtils.isEmpty(partnerId)) {
            Log.e(LOG_TAG, "EXTRA_PARTNER_ID extra MUST be set!");
            finish();
        } else {
            String genre = getIntent().getStringExtra(EXTRA_GENRE);
            if (TextUtils.isEmpty(genre)) {
                Log.e(LOG_TAG, "EXTRA_GENRE extra MUST be set!");
                finish();
            } else {
                playerView = new ObbelioAdPlayerView(this);
                setContentView(playerView);
                playerView.play(partnerId, genre, getIntent().getStringExtra(EXTRA_MESSAGE));
                playerView.setAdListener(adListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.resume();
    }
}
