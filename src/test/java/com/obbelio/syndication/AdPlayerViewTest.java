/*
 * Tests ObbelioAdPlayerView inside a plain host activity. Listener callbacks are recorded in
 * events, and the HTTP requests the view makes for tracking and country lookup are checked. The
 * JVM is pointed at a loopback server through the http.proxy properties, and each request the
 * server handles becomes one line in served. The view's network work runs on view.executor, so
 * servedLines must drain that executor before served is read. The order is: startServer, then
 * embedView, then play, then servedLines.
 */
package com.obbelio.syndication;

import static com.obbelio.syndication.ActivitiesTest.adRequest;
import static com.obbelio.syndication.ActivitiesTest.idleFor;
import static com.obbelio.syndication.ActivitiesTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.liverail.library.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdPlayerViewTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Maps a caller address to the country the lookup answers with. With no entry for the address,
     * the lookup gets a 404.
     */
    private final Map<String, String> countries = new HashMap<>();
    /**
     * The PrintStream autoflushes, so each line is in the buffer as soon as it is printed. The
     * buffer is never cleared, so later reads include earlier lines.
     */
    private final ByteArrayOutputStream served = new ByteArrayOutputStream();
    private HttpServer server;
    private ObbelioAdPlayerView view;

    @Before
    public void startServer() throws Exception {
        // The tracking and geo-IP services' fixed addresses reach the stand-in as a proxy.
        server = ServiceStandIn.start(0, countries, new PrintStream(served, true));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // HttpURLConnection reads these properties for http URLs, so requests to fixed external
        // hosts go to the local server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The view looks the country up as soon as it is made. */
    private void embedView() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built for a host that is already set up, so it is attached as soon as
        // setContentView runs.
        view = new ObbelioAdPlayerView(host);
        host.setContentView(view);
        view.setAdListener(new ObbelioAdListener() {
            public void onAdStarted() { events.add("started"); }
            public void onAdCompleted() { events.add("completed"); }
            public void onAdError() { events.add("error"); }
            public void onAdClicked() { events.add("clicked"); }
        });
    }

    @After
    public void stopServer() {
        // Clears the proxy so later tests in the same JVM connect normally. stop(0) does not wait
        // for open exchanges.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private List<String> servedLines() throws InterruptedException {
        // shutdown lets queued requests finish but refuses new ones, so this must come after the
        // last event that sends anything. The wait is capped at 10 seconds.
        view.executor.shutdown();
        view.executor.awaitTermination(10, TimeUnit.SECONDS);
        // An empty buffer gives one empty string, not an empty list.
        return Arrays.asList(served.toString().split("\n"));
    }

    @Test
    public void viewShowsSpinnerUntilStartAndReportsEachEvent() {
        embedView();
        view.play("acme", "sports");
        // The spinner shows from play until the posted start event runs.
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        idleFor(0);
        assertEquals(View.GONE, view.progressBar.getVisibility());
        view.adView.performClick();
        idleFor(AdView.AD_LENGTH_MS);
        assertEquals(Arrays.asList("started", "clicked", "completed"), events);
    }

    @Test
    public void startClickAndCompletionAreTrackedWithPartnerAndLookedUpCountry() throws Exception {
        // Requests reach the server from loopback, so this entry is what the lookup returns.
        countries.put("127.0.0.1", "DE");
        embedView();
        view.play("Acme Games", "sports");
        idleFor(0);
        view.adView.performClick();
        idleFor(AdView.AD_LENGTH_MS);
        List<String> lines = servedLines();
        // Only one lookup is made for three tracked events.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("geo ")).count());
        List<String> tracked = lines.stream().filter(l -> l.startsWith("track ")).collect(Collectors.toList());
        assertEquals(3, tracked.size());
        for (int i = 0; i < 3; i++) {
            // ecode counts 1, 2, 3 for start, click and completion, in that order. The server
            // URL-decodes the query, so the partner arrives with its space intact.
            String expected = "track ecode=" + (i + 1) + " partner=Acme Games country=DE device=devman:";
            assertTrue(tracked.get(i), tracked.get(i).startsWith(expected));
        }
    }

    @Test
    public void errorIsNotTrackedAndFailedLookupFallsBackToLocaleCountry() throws Exception {
        embedView();
        // An empty genre makes AdView's initAd fire AdError instead of AdLoaded.
        view.play("acme", "");
        idleFor(0);
        assertEquals(Arrays.asList("error"), events);
        // The lookup found no entry and returned a 404, and the error sent no tracking request.
        assertEquals(Arrays.asList("geo 127.0.0.1 country_code=null"), servedLines());

        view.play("acme", "sports");
        idleFor(0);
        List<String> lines = servedLines();
        // The earlier geo line is still in served, so the new run adds exactly one tracking line,
        // whose country comes from the default locale instead of the lookup.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).startsWith("track ecode=1 partner=acme country=US "));
    }

    @Test
    public void controlsReachTheAdOnlyWhilePlaying() {
        embedView();
        // An empty message must be left out of the request entirely, as checked below.
        view.play("acme", "sports", "");
        view.pause();
        // pause and stop sent before the ad has started do not cancel the pending play and are not
        // forwarded. The events still show started and completed.
        view.stop();
        idleFor(0);
        assertFalse(adRequest().contains("LR_LAYOUT_SKIN_MESSAGE"));
        view.pause();
        idleFor(2 * AdView.AD_LENGTH_MS);
        view.resume();
        idleFor(AdView.AD_LENGTH_MS);
        // The ad has already completed here, so this pause and stop are not forwarded either. Only
        // the pauseAd and resumeAd made while playing appear in the log.
        view.pause();
        view.stop();
        assertEquals(Arrays.asList("started", "completed"), events);
        assertEquals(Arrays.asList("pauseAd", "resumeAd"), logs("AdView").stream()
                .filter(m -> m.matches("pauseAd|resumeAd|stopAd")).collect(Collectors.toList()));
    }

    @Test
    public void detachingStopsAPlayingAd() {
        embedView();
        view.play("acme", "sports");
        idleFor(0);
        ((android.view.ViewGroup) view.getParent()).removeView(view);
        idleFor(AdView.AD_LENGTH_MS);
        assertEquals(Arrays.asList("started"), events);
    }
}
