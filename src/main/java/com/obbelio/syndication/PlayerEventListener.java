/*
 * Receives AdView events for one ObbelioAdPlayerView and writes its adState, spinner visibility
 * and executor queue directly through package-private fields. Each tracking task is queued before
 * the state change and listener callback, so tracking is still submitted if the callback throws.
 */
package com.obbelio.syndication;

import android.view.View;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

/**
 * Maps AdView events to tracking requests, adState changes and ObbelioAdListener callbacks.
 */
class PlayerEventListener implements VPAIDEventListener {
    
    final ObbelioAdPlayerView playerView;

    PlayerEventListener(ObbelioAdPlayerView view) {
        playerView = view;
    }

    @Override
    public void onEvent(VPAIDEvent event) {
        String type = event.getType();
        try {
            if ("AdLoaded".equals(type)) {
                // Playback starts as soon as loading finishes, without waiting for any caller.
                playerView.adView.startAd();
            } else if ("AdVideoStart".equals(type)) {
                playerView.runTask(new TrackingTask(playerView, ObbelioAdPlayerView.TRACK_START));
                playerView.adState = ObbelioAdPlayerView.STATE_PLAYING;
                playerView.progressBar.setVisibility(View.GONE);
                if (playerView.adListener != null) {
                    playerView.adListener.onAdStarted();
                }
            } else if ("AdVideoComplete".equals(type)) {
                playerView.runTask(new TrackingTask(playerView, ObbelioAdPlayerView.TRACK_COMPLETE));
                playerView.adState = ObbelioAdPlayerView.STATE_IDLE;
                if (playerView.adListener != null) {
                    playerView.adListener.onAdCompleted();
                }
            } else if ("AdError".equals(type)) {
                // Errors are not tracked; only start, click and completion send requests.
                playerView.adState = ObbelioAdPlayerView.STATE_IDLE;
                if (playerView.adListener != null) {
                    playerView.adListener.onAdError();
                }
            } else if ("AdClickThru".equals(type)) {
                playerView.runTask(new TrackingTask(playerView, ObbelioAdPlayerView.TRACK_CLICK));
                if (playerView.adListener != null) {
                    playerView.adListener.onAdClicked();
                }
            }
        } catch (Throwable t) {
            // Any exception from the AdView, the listener or task submission is printed and
            // swallowed so it does not propagate back into the ad library.
            t.printStackTrace();
        }
    }
}
