/*
 * Hosts the browser's WebView. It loads the intent's URL or a home page, sends page downloads to
 * DownloadHandler, and passes a playing video to AudioService between onStop and onStart. On
 * leaving, a script pauses the video, and its [position, length] reply becomes an ACTION_START
 * intent. On returning, the service's URL and position reload the page with a t= offset, and an
 * ACTION_STOP intent follows. A download that needs storage access is kept in pendingDownload
 * while access is requested, and either result callback then replays or drops it.
 */
package com.qualevel.webbrowser.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualevel.webbrowser.R;
import com.qualevel.webbrowser.downloads.DownloadHandler;
import com.qualevel.webbrowser.services.AudioService;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    private static final String HOME_PAGE = "https://www.google.com/";
    /**
     * Both the settings-screen request and the runtime-permission request use this code, so both
     * result callbacks recognise it.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1001;
    /** Pauses the page's playing video and returns [position, length] in seconds, or null. */
    private static final String TAKE_PLAYING_VIDEO_SCRIPT = "(function(){var v=document.querySelector('video');" +
            "if(!v||v.paused||v.ended)return null;v.pause();return [v.currentTime,v.duration];})()";

    /**
     * Set in onCreate and used by onStart and onStop, which the activity lifecycle always calls
     * after onCreate.
     */
    private WebView webView;
    /** url, userAgent, contentDisposition, mimeType, contentLength of the download that waits for access */
    private String[] pendingDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // contentLength arrives as a long and is passed on as its decimal string, the same form
        // that requestStoragePermission keeps and later replays.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                DownloadHandler.onDownloadStart(this, url, userAgent, contentDisposition, mimeType,
                        String.valueOf(contentLength)));
        // A VIEW intent's URL opens directly; a launch with no data, such as a plain launcher
        // start, loads the home page.
        Uri data = getIntent().getData();
        webView.loadUrl(data != null ? data.toString() : HOME_PAGE);
    }

    /** Takes back the video that AudioService played while the app was away. */
    @Override
    protected void onStart() {
        super.onStart();
        AudioService service = AudioService.getInstance();
        // The page is reloaded only when the service exists and reports active playback; otherwise
        // it is left as it was.
        if (service != null && service.isYouTubePlaybackActive()) {
            String url = service.getCurrentUrl();
            // The position goes in as a t=<seconds>s query parameter, joined with & when the URL
            // already has a query. For example, ...watch?v=abc at 95 becomes ...watch?v=abc&t=95s.
            webView.loadUrl(url + (url.contains("?") ? "&" : "?") + "t=" + service.getCurrentPosition() + "s");
            // Once the page has taken playback back, the service is told to stop.
            startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_STOP));
        }
    }

    /** Hands a playing video over to AudioService while the app is away. */
    @Override
    protected void onStop() {
        super.onStop();
        // The script runs asynchronously, and the callback gets its result as a JSON string. That
        // string is "null" when no video was playing.
        webView.evaluateJavascript(TAKE_PLAYING_VIDEO_SCRIPT, result -> {
            // Anything other than a JSON array, such as "null", means there is nothing to hand
            // over.
            if (result == null || !result.startsWith("[")) return;
            try {
                JSONArray position = new JSONArray(result);
                // Position and length are cut to whole seconds by the int casts, so [75.6,215]
                // becomes 75 and 215.
                Intent intent = new Intent(this, AudioService.class)
                        .setAction(AudioService.ACTION_START)
                        .putExtra("title", webView.getTitle())
                        .putExtra("url", webView.getUrl())
                        .putExtra("curentduration", (int) position.optDouble(0))
                        .putExtra("duration", (int) position.optDouble(1));
                // ContextCompat starts it as a foreground service on API levels that require one,
                // and as a plain service on older ones.
                ContextCompat.startForegroundService(this, intent);
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * resumePendingDownload calls this to decide whether the kept download may run.
     */
    public boolean hasStoragePermission() {
        return DownloadHandler.hasStoragePermission(this);
    }

    /** Asks for storage access; once it is granted the same download runs again. */
    public void requestStoragePermission(String url, String userAgent, String contentDisposition,
                                         String mimeType, String contentLength) {
        // Only one download is kept, so a second request made before the result arrives replaces
        // the first.
        pendingDownload = new String[]{url, userAgent, contentDisposition, mimeType, contentLength};
        // From API 30 on, all-files access is granted on a settings screen opened for a result.
        // Older versions show the runtime prompt for the two storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())), STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns no grant result, so resultCode is ignored and
        // resumePendingDownload checks access again itself.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) resumePendingDownload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not read; resumePendingDownload checks access itself.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) resumePendingDownload();
    }

    /** Runs the kept download where access was granted, and drops it either way. */
    private void resumePendingDownload() {
        // The field is cleared before the download starts, so a later result callback cannot run
        // it a second time.
        String[] download = pendingDownload;
        pendingDownload = null;
        if (download != null && hasStoragePermission()) {
            DownloadHandler.onDownloadStart(this, download[0], download[1], download[2], download[3], download[4]);
        }
    }
}
