/*
 * Drives AudioService under Robolectric. start builds the service from a start intent carrying
 * title, url, start second, length and a JSON playlist. Tests then send action intents or call the
 * media session's callback, check which script the service last ran on its background WebView, and
 * feed the page's answer back through pageAnswers. Private state (the WebView, the session's
 * metadata, the playlist index) is read by reflection through field. runInPage runs the service's
 * real scripts in GraalVM JavaScript against FAKE_PAGE, a minimal page, so a believable answer can
 * be handed back.
 */
package com.qualevel.webbrowser.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Carries v=abc; the playlist's second entry has the same v=abc, so start sets the playlist
     * index to 1.
     */
    private static final String VIDEO = "https://www.youtube.com/watch?v=abc&list=PL1";
    /**
     * Sent as the "playlist" extra; the sync test moves to the third entry by its url.
     */
    private static final String PLAYLIST = "[{\"title\":\"First\",\"url\":\"https://www.youtube.com/watch?v=xyz\"},"
            + "{\"title\":\"Song\",\"url\":\"https://www.youtube.com/watch?v=abc\"},"
            + "{\"title\":\"Third\",\"url\":\"https://www.youtube.com/watch?v=def\"}]";

    /** A page with one playing video and the player's play/pause button, for the service's scripts. */
    private static final String FAKE_PAGE = "var window = this, added = [];"
            + "var video = {paused: false, ended: false, currentTime: 42.5, dataset: {}, addEventListener: function() {},"
            + " play: function() { this.paused = false; },"
            + " pause: function() { this.paused = true; if (this.onpause) this.onpause(); }};"
            + "var button = {click: function() { video.paused ? video.play() : video.pause(); }};"
            + "var document = {readyState: 'complete', body: {appendChild: function(e) { added.push(e); }},"
            + " getElementById: function(id) { return id === 'play-pause-button' ? button : null; },"
            + " querySelector: function(s) { return s === 'video' ? video : null; },"
            + " getElementsByTagName: function() { return [video]; }, addEventListener: function() {},"
            + " createElement: function() { return {style: {}, dataset: {}}; }};"
            + "var console = {log: function() {}, error: function() {}};"
            + "function setTimeout() {}";

    /**
     * Kept so tearDown can destroy the service; a test that destroys it itself sets this to null.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** Reads a private field of the service or of the support library's session. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        // Starts at the runtime class and climbs the hierarchy, because a field may be declared in
        // a superclass. The loop has no exit test: it ends by returning or by rethrowing.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // Only the topmost class, whose superclass is null, rethrows the miss.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private void start(String url) {
        // The "curentduration" key is used as spelled. Its 30 seconds shows up as &t=30s in the
        // loaded URL and as a 30000 ms position; the length of 200 becomes 200000 ms in the
        // metadata.
        Intent intent = new Intent(AudioService.ACTION_START)
                .putExtra("title", "Song").putExtra("url", url)
                .putExtra("curentduration", 30).putExtra("duration", 200)
                .putExtra("playlist", PLAYLIST);
        controller = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // Runs the main-thread work the service posted during start before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        // Calls onStartCommand directly, with start id 2, rather than through the controller.
        service.onStartCommand(new Intent(action), 0, 2);
    }

    private ShadowWebView page() throws Exception {
        return shadowOf((WebView) field(service, "backgroundWebView"));
    }

    /** Hands the page's answer to the last script that the service ran. */
    private void pageAnswers(String result) throws Exception {
        // Only the callback of the most recent script receives the answer, so this must run before
        // the service evaluates another script.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    /** Runs the scripts in order in the fake page and gives the last one's result. */
    private static String runInPage(String... scripts) {
        // Each call builds and closes its own context, so nothing from one call's page survives
        // into the next.
        try (org.graalvm.polyglot.Context page = org.graalvm.polyglot.Context.newBuilder("js")
                .option("engine.WarnInterpreterOnly", "false").build()) {
            page.eval("js", FAKE_PAGE);
            String result = null;
            // Keeps the string form of the last script's value; earlier scripts only prepare the
            // page.
            for (String script : scripts) result = page.eval("js", script).toString();
            return result;
        }
    }

    /** Whether the service hands the page a script holding the text within the given time. */
    private boolean pageRuns(String text, Duration within) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + within.toMillis();
        // Runs scheduled main-looper tasks one by one until the last script contains the text.
        // Example: with a 2-second window, a task due 2500 ms from now ends the wait with false.
        while (!page().getLastEvaluatedJavascript().contains(text)) {
            Duration next = looper.getNextScheduledTaskTime();
            // A zero time means nothing is scheduled; a task beyond the deadline means the text
            // did not come in time.
            if (next.isZero() || next.toMillis() > end) return false;
            looper.runOneTask();
        }
        return true;
    }

    private MediaSessionCompat session() throws Exception {
        return field(service, "mediaSession");
    }

    private MediaSessionCompat.Callback sessionControls() throws Exception {
        // Through the session's mImpl, this fetches the callback the service registered, so tests
        // can press play, pause, skip or seek as system controls would.
        Object impl = field(session(), "mImpl");
        Method getCallback = impl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(impl);
    }

    private MediaMetadataCompat metadata() throws Exception {
        return field(field(session(), "mImpl"), "mMetadata");
    }

    private PlaybackStateCompat state() throws Exception {
        return session().getController().getPlaybackState();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the service posted under id 456.
        return shadowOf(manager).getNotification(456);
    }

    /** A script's string result as the WebView hands it over: JSON-encoded once more. */
    private static String jsString(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. Example: a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String syncAnswer(String url, String title, double time, boolean ended) {
        // The length is always 215 and the artist always "Channel", giving 215000 ms and "Channel"
        // in the metadata.
        return jsString("{\"url\":\"" + url + "\",\"title\":\"" + title + "\",\"artist\":\"Channel\","
                + "\"currentTime\":" + time + ",\"duration\":215,\"paused\":false,\"ended\":" + ended + "}");
    }

    @Test
    public void startPlaysTheYouTubePageWithItsPlaylist() throws Exception {
        start(VIDEO);

        assertSame(service, AudioService.getInstance());
        assertTrue(service.isYouTubePlaybackActive());
        assertEquals(VIDEO + "&t=30s", page().getLastLoadedUrl());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", foreground.extras.getString(Notification.EXTRA_TITLE));
        // actions[1] is the play/pause slot; it reads Pause while playing.
        assertEquals("Pause", foreground.actions[1].title.toString());
        assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(200000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(30000, state().getPosition());
        // Index 1, because v=abc matches the playlist's second entry.
        assertEquals(1, (int) field(service, "currentPlaylistIndex"));
    }

    @Test
    public void otherUrlsAreRefused() throws Exception {
        // A non-YouTube URL makes the service stop itself without ever creating the WebView.
        start("https://example.com/song.mp3");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isYouTubePlaybackActive());
        assertNull(field(service, "backgroundWebView"));
    }

    @Test
    public void playAndPauseFollowThePage() throws Exception {
        start(VIDEO);
        // The script run at start installs an onpause handler on the page's video.
        String keepPlaying = page().getLastEvaluatedJavascript();
        assertTrue(keepPlaying.contains("v.onpause"));

        command(AudioService.ACTION_PLAY_PAUSE);
        assertTrue(page().getLastEvaluatedJavascript().contains("play-pause-button"));
        // the page's button pauses the video, and the injected onpause handler keeps that pause
        pageAnswers(jsString(runInPage(keepPlaying, page().getLastEvaluatedJavascript())));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        // 42.5 seconds is kept as whole seconds: 42000 ms.
        assertEquals(42000, state().getPosition());
        assertEquals("Play", notification().actions[1].title.toString());

        sessionControls().onPlay();
        assertTrue(page().getLastEvaluatedJavascript().contains("v.play()"));
        // An answer of 50.2 gives a position of 50000 ms.
        pageAnswers("50.2");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(50000, state().getPosition());

        sessionControls().onPause();
        assertTrue(page().getLastEvaluatedJavascript().contains("v.pause()"));
        pageAnswers("51");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        // A paused session no longer counts as active playback.
        assertFalse(service.isYouTubePlaybackActive());
    }

    @Test
    public void nextAndPreviousClickThePageButtons() throws Exception {
        start(VIDEO);

        command(AudioService.ACTION_NEXT);
        assertTrue(page().getLastEvaluatedJavascript().contains(".ytp-next-button"));
        // no button on the page: the session shows paused
        pageAnswers("false");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());

        command(AudioService.ACTION_PREVIOUS);
        assertTrue(page().getLastEvaluatedJavascript().contains(".ytp-prev-button"));
        // a second next within five seconds is dropped
        sessionControls().onSkipToNext();
        // The last script is still the previous-button click, so the quick second next never
        // reached the page.
        assertTrue(page().getLastEvaluatedJavascript().contains(".ytp-prev-button"));
    }

    @Test
    public void seekMovesThePageVideo() throws Exception {
        start(VIDEO);
        // 90500 ms becomes 90.5 in the script, but the session keeps 90000 ms and
        // getCurrentPosition keeps 90 whole seconds.
        sessionControls().onSeekTo(90500);
        assertTrue(page().getLastEvaluatedJavascript().contains("v.currentTime=90.5;"));
        assertEquals(90000, state().getPosition());
        assertEquals(90, service.getCurrentPosition());
    }

    @Test
    public void stopClearsThePageAndEndsTheService() throws Exception {
        start(VIDEO);
        command(AudioService.ACTION_STOP);
        // Loading about:blank empties the page before the service stops.
        assertEquals("about:blank", page().getLastLoadedUrl());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isYouTubePlaybackActive());

        // Destroying the service releases its session; nulling the controller keeps tearDown from
        // destroying it twice.
        controller.destroy();
        controller = null;
        assertTrue((boolean) field(field(session(), "mImpl"), "mDestroyed"));
    }

    @Test
    public void aPauseRestsTheLoopsAndTheWakeLockUntilPlaybackResumes() throws Exception {
        start(VIDEO);
        // The wake lock the service took at start.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        command(AudioService.ACTION_PLAY_PAUSE);
        String toggle = page().getLastEvaluatedJavascript();
        pageAnswers(jsString("{\"paused\":true,\"currentTime\":42.5}"));
        // Three seconds pass without a new script, so the polling loops have stopped while paused
        // and the wake lock is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(toggle, page().getLastEvaluatedJavascript());
        assertFalse(wakeLock.isHeld());

        command(AudioService.ACTION_PLAY_PAUSE);
        // A playing answer takes the wake lock again, and the sync script returns within two
        // seconds.
        pageAnswers(jsString("{\"paused\":false,\"currentTime\":43}"));
        assertTrue(wakeLock.isHeld());
        assertTrue(pageRuns("JSON.stringify(data)", Duration.ofSeconds(2)));
    }

    @Test
    public void theDownloadButtonIsAddedToThePage() throws Exception {
        start(VIDEO);
        service.updateDownloadButtonVisibility();
        // This answer makes the service run a script that builds the button; running that script
        // in the fake page appends an element whose text is Download.
        pageAnswers(jsString("recreate_button"));
        assertEquals("Download", runInPage(page().getLastEvaluatedJavascript(), "added[0].innerHTML"));
    }

    @Test
    public void adRequestsAreBlocked() throws Exception {
        start(VIDEO);
        android.webkit.WebViewClient client = page().getWebViewClient();
        android.webkit.WebResourceRequest ad = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://pubads.g.doubleclick.net/x"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        // A request to the ad host gets a response with an empty body instead of being fetched.
        assertEquals(0, client.shouldInterceptRequest(null, ad).getData().available());
    }

    @Test
    public void pageSyncRules() throws Exception {
        start(VIDEO);
        // the sync tick runs every two seconds, among the other page scripts
        assertTrue(pageRuns("JSON.stringify(data)", Duration.ofSeconds(2)));

        // position, length and artist come from the page
        pageAnswers(syncAnswer(VIDEO, "Song", 83.9, false));
        // 83.9 seconds is truncated to 83.
        assertEquals(83, service.getCurrentPosition());
        assertEquals("Channel", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(215000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        // the page moved on to a listed track: title, position and index follow
        pageAnswers(syncAnswer("https://www.youtube.com/watch?v=def", "Third", 3, false));
        assertEquals("https://www.youtube.com/watch?v=def", service.getCurrentUrl());
        assertEquals("Third", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The position is reset to 0 when the track changes, not taken from the answer's 3
        // seconds.
        assertEquals(0, service.getCurrentPosition());
        // Index 2, because v=def is the playlist's third entry.
        assertEquals(2, (int) field(service, "currentPlaylistIndex"));

        // an ended video leads to the next one
        pageAnswers(syncAnswer("https://www.youtube.com/watch?v=def", "Third", 214.8, true));
        // An ended video makes the service click the page's next button.
        assertTrue(page().getLastEvaluatedJavascript().contains(".ytp-next-button"));
    }
}
