/*
 * Runs MainActivity under Robolectric and checks three things: the launch URL and download
 * listener, handing a playing video to AudioService when the activity stops, and taking it back
 * when the activity returns. No script runs in the shadow WebView. Instead, the tests read its
 * last loaded URL and feed the evaluateJavascript callback a reply by hand.
 */
package com.qualevel.webbrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.qualevel.webbrowser.R;
import com.qualevel.webbrowser.services.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String VIDEO = "https://www.youtube.com/watch?v=abc";

    private static ActivityController<MainActivity> launch(String url) {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // loaded the URL.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN, Uri.parse(url))).setup();
    }

    private static ShadowWebView page(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void startLoadsTheGivenUrlAndListensForDownloads() {
        MainActivity activity = launch("https://example.com/page").get();
        assertEquals("https://example.com/page", page(activity).getLastLoadedUrl());
        assertNotNull(page(activity).getDownloadListener());
        assertEquals("Web Browser", activity.getTitle().toString());
    }

    @Test
    public void leavingTheScreenHandsThePlayingVideoToTheAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = launch(VIDEO);
        controller.pause().stop();
        // Stands in for the script's reply: a video paused at 75.6 of 215 seconds.
        page(controller.get()).getLastEvaluatedJavascriptCallback().onReceiveValue("[75.6,215]");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_START, started.getAction());
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(VIDEO, started.getStringExtra("url"));
        // The int cast in onStop cuts 75.6 to 75.
        assertEquals(75, started.getIntExtra("curentduration", -1));
        assertEquals(215, started.getIntExtra("duration", -1));

        // no video playing: nothing is handed over
        controller.start().resume().pause().stop();
        page(controller.get()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // getNextStartedService already consumed the first start intent above, so null here shows
        // that the second stop started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void comingBackTakesThePlaybackBackFromTheAudioService() {
        ActivityController<MainActivity> controller = launch("https://example.com/");
        controller.pause().stop();
        Intent start = new Intent(AudioService.ACTION_START).putExtra("url", VIDEO).putExtra("curentduration", 95);
        // A created and started service holding a URL and a position is what onStart finds through
        // AudioService.getInstance().
        ServiceController<AudioService> service =
                Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        try {
            controller.restart().resume();
            // VIDEO already has ?v=abc, so the offset is joined with &.
            assertEquals(VIDEO + "&t=95s", page(controller.get()).getLastLoadedUrl());
            // The next started service is the ACTION_STOP intent sent by onStart.
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(AudioService.ACTION_STOP, stop.getAction());
        } finally {
            // Tears the service down in finally, so it is destroyed even when an assertion fails.
            service.destroy();
        }
    }
}
