/*
 * Wraps the ad library's AdView and a loading spinner in a black frame, drives one ad from load to
 * finish, and reports progress to a tracking endpoint. The constructor builds the child views,
 * registers PlayerEventListener for five AdView events and queues an init tracking task. play()
 * then asks AdView to load an ad, and the event listener starts it, updates adState and calls the
 * ObbelioAdListener. TrackingTask objects run one at a time on a single-thread executor and read
 * partnerId, trackingUrl and the cached country code from this view.
 */
package com.obbelio.syndication;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.liverail.library.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ObbelioAdPlayerView extends FrameLayout {

    public static final String COUNTDOWN_TAG = "{COUNTDOWN}";

    private static final String PUBLISHER_ID_KEY = "LR_PUBLISHER_ID";
    private static final String SKIN_MESSAGE_KEY = "LR_LAYOUT_SKIN_MESSAGE";
    private static final String VIDEO_POSITION_KEY = "LR_VIDEO_POSITION";
    private static final String CONTENT_KEY = "LR_CONTENT";
    private static final String VERTICALS_KEY = "LR_VERTICALS";

    private static final String CONTENT_TYPE_VALUE = "6";

    /**
     * adState is STATE_PLAYING only between the AdVideoStart event and a later AdVideoComplete or
     * AdError. pause, resume, stop and detach touch the AdView only in that state.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_PLAYING = 1;

    /**
     * Sent as the ecode query value. TRACK_INIT sends no request and only fills the country cache.
     */
    static final int TRACK_INIT = 0;
    static final int TRACK_START = 1;
    static final int TRACK_CLICK = 2;
    static final int TRACK_COMPLETE = 3;

    ObbelioAdListener adListener;
    private final PlayerEventListener eventListener = new PlayerEventListener(this);
    AdView adView;
    ProgressBar progressBar;
    int adState = STATE_IDLE;
    /**
     * Sent URL-encoded as the partner parameter of each tracking request; play() overwrites this
     * default.
     */
    String partnerId = "not-specified";
    String trackingUrl;
    /**
     * Written and read by tracking tasks on the executor thread through getCountryCode; null means
     * the country has not been resolved yet.
     */
    private String countryCode = null;

    ExecutorService executor;

    public ObbelioAdPlayerView(Context context) {
        super(context, null);
        initView(context);
    }


    public ObbelioAdPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObbelioAdPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Shuts down the tracking executor; runTask creates a new one if tracking is needed again
        // later.
        if (executor != null) {
            executor.shutdown();
        }
        if (adState == STATE_PLAYING) {
            adView.stopAd();
            adState = STATE_IDLE;
        }
    }

    public void play(String partnerId, String genre) {
        play(partnerId, genre, null);
    }

    public void play(String partnerId, String genre, String message) {
        // The spinner stays visible until the AdVideoStart event hides it.
        progressBar.setVisibility(View.VISIBLE);
        adView.setVisibility(View.VISIBLE);
        this.partnerId = partnerId;
        loadAd("YOUR_LIVERAIL_PUBLISHER_ID", message, genre);
    }

    public void pause() {
        if (adState == STATE_PLAYING) {
            adView.pauseAd();
        }
    }

    public void resume() {
        if (adState == STATE_PLAYING) {
            adView.resumeAd();
        }
    }

    public void stop() {
        if (adState == STATE_PLAYING) {
            adView.stopAd();
        }
    }

    public void setAdListener(ObbelioAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Returns the country code and caches it after the first lookup. It first reads the
     * country_code field of JSON from a geolocation service; if that throws or yields nothing, it
     * uses the country of the device locale. Because it opens a network connection, it has to run
     * off the main thread, as TrackingTask does.
     */
    final String getCountryCode() {
        String country = null;
        if (countryCode != null) {
            country = countryCode;
        } else {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("http://freegeoip.net/json/")
                        .openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()), 8);
                String line = null;
                StringBuffer sb = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    sb.append(line + "n");
                }
                in.close();
                JSONObject response = (JSONObject) new JSONTokener(sb.toString())
                        .nextValue();
                // getString throws if the key is missing, which lands in the catch and leaves
                // country null for the locale fallback.
                country = response.getString("country_code");
                countryCode = country;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (country == null) {
                country = getContext().getResources().getConfiguration().locale.getCountry();
                countryCode = country;
            }
        }
        return country;
    }

    private void initView(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        adView = new AdView(context);
        adView.setDebug(false);
        addView(adView, params);
        adView.setVisibility(View.GONE);
        // All five event types share one listener, which dispatches on the event type string.
        adView.addEventListener("AdLoaded", eventListener);
        adView.addEventListener("AdVideoStart", eventListener);
        adView.addEventListener("AdVideoComplete", eventListener);
        adView.addEventListener("AdError", eventListener);
        adView.addEventListener("AdClickThru", eventListener);
        
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Base tracking URL carrying the URL-encoded device manufacturer, model and SDK level.
        // TrackingTask appends ecode, partner and country to it.
        trackingUrl = "http://synd.tracking.example/Content/Track.asmx/PushEvent?device="
            + urlEncode("devman:" + Build.MANUFACTURER + "|devtype:mbl|devmodel:" + Build.MODEL + "|devos:" + Build.VERSION.SDK_INT)
            + "&os=Android&domain=MobileSDK&eparams=";
        // Queued at construction, so the country lookup usually finishes before the first real
        // tracking event needs it.
        runTask(new TrackingTask(this, TRACK_INIT));
    }

    /**
     * If UTF-8 is reported unsupported, falls back to the single-argument encoder, which uses the
     * platform default charset.
     */
    String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(s);
        }
    }

    /**
     * Creates the executor lazily and recreates it after a shutdown (from detach or from the
     * completion task), so tasks submitted later go to a fresh executor. The single thread keeps
     * tracking requests in submission order.
     */
    void runTask(final TrackingTask task) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    /**
     * Builds the AdView parameter map: the publisher ID, the content type, the genre as verticals
     * and a video position of 0. The skin message is left out when it is null or empty.
     */
    private void loadAd(String publisherId, String skinMessage, String verticals) {
        Map<String, Object> parMap = new HashMap<String, Object>();
        parMap.put(PUBLISHER_ID_KEY, publisherId);
        if (!TextUtils.isEmpty(skinMessage)) {
            parMap.put(SKIN_MESSAGE_KEY, skinMessage);
        }
        parMap.put(CONTENT_KEY, CONTENT_TYPE_VALUE);
        parMap.put(VERTICALS_KEY, verticals);
        parMap.put(VIDEO_POSITION_KEY, "0");
        adView.initAd(parMap);
    }
}
