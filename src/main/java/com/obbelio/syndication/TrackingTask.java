/*
 * Runs on the view's single-thread executor. For TRACK_INIT it only resolves the country code; for
 * any other code it sends one GET tracking request built from the view's base URL, the event code,
 * the partner ID and the country.
 */
package com.obbelio.syndication;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

class TrackingTask implements Runnable {
    final ObbelioAdPlayerView view;
    private final int eventCode;

    public TrackingTask(ObbelioAdPlayerView view, int eventCode) {
        this.view = view;
        this.eventCode = eventCode;
    }

    @Override
    public void run() {
        if (eventCode == ObbelioAdPlayerView.TRACK_INIT) {
            view.getCountryCode();
        } else {
            try {
                StringBuffer sb = new StringBuffer(view.trackingUrl);
                sb.append("&ecode=").append(eventCode);
                sb.append("&partner=").append(view.urlEncode(view.partnerId));
                sb.append("&country=").append(view.getCountryCode());
                HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
                // Reading the response code is what actually sends the request; the response body
                // is never read.
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                Log.w("ObbelioAdPlayerView", "track " + eventCode + " res:" + responseCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // completion is the last event to track
            if (eventCode == ObbelioAdPlayerView.TRACK_COMPLETE && view.executor != null) {
                // Any later tasks go to a new executor that runTask creates.
                view.executor.shutdown();
            }
        }
    }
}
