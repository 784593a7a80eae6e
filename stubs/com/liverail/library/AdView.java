// Stand-in for LiveRail's ad SDK, an ad service that can't be had here. It plays no video: the ad
// is a clock of fixed length on the main looper. Events are posted to the main thread, and each
// call is logged with its parameters, so a run shows what the SDK was asked.
package com.liverail.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends View {
    /** The stand-in ad's length in main-looper time. */
    public static final long AD_LENGTH_MS = 15000;
    private static final String TAG = "AdView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<>();
    private final Runnable complete = () -> {
        playing = false;
        clockStart = -1;
        fire("AdVideoComplete");
    };
    private boolean playing;
    /** Ad time left, and when the clock last started; -1 while it stands. */
    private long remaining;
    private long clockStart = -1;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            Log.i(TAG, "click");
            if (playing) {
                fire("AdClickThru");
            }
        });
    }

    public void setDebug(boolean debug) {
        Log.i(TAG, "setDebug " + debug);
    }

    public void addEventListener(String type, VPAIDEventListener listener) {
        Log.i(TAG, "addEventListener " + type);
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    public void initAd(Map<String, Object> params) {
        Log.i(TAG, "initAd " + params);
        boolean valid = !TextUtils.isEmpty((String) params.get("LR_PUBLISHER_ID"))
                && !TextUtils.isEmpty((String) params.get("LR_VERTICALS"));
        fire(valid ? "AdLoaded" : "AdError");
    }

    public void startAd() {
        Log.i(TAG, "startAd");
        playing = true;
        remaining = AD_LENGTH_MS;
        fire("AdVideoStart");
        resumeClock();
    }

    public void pauseAd() {
        Log.i(TAG, "pauseAd");
        if (clockStart >= 0) {
            handler.removeCallbacks(complete);
            remaining -= SystemClock.uptimeMillis() - clockStart;
            clockStart = -1;
        }
    }

    public void resumeAd() {
        Log.i(TAG, "resumeAd");
        if (playing && clockStart < 0) {
            resumeClock();
        }
    }

    public void stopAd() {
        Log.i(TAG, "stopAd");
        handler.removeCallbacks(complete);
        playing = false;
        clockStart = -1;
    }

    private void resumeClock() {
        clockStart = SystemClock.uptimeMillis();
        handler.postDelayed(complete, remaining);
    }

    private void fire(String type) {
        handler.post(() -> {
            for (VPAIDEventListener listener : listeners.getOrDefault(type, new ArrayList<>())) {
                listener.onEvent(new VPAIDEvent(type));
            }
        });
    }
}
