package com.qualevel.webbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.qualevel.webbrowser.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: launches MainActivity with -Durl=... as the intent's
 * data and prints what the screen then holds. Not a test (surefire's default includes skip it):
 * run it with -Dtest=LaunchMain, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {

    @Test
    public void launch() {
        String url = System.getProperty("url");
        Intent intent = new Intent(Intent.ACTION_MAIN, url == null ? null : Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("title: " + activity.getTitle());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
