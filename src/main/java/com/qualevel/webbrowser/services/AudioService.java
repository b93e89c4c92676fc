/*
 * Plays audio in the background as an Android foreground service. A YouTube URL is loaded into an
 * off-screen WebView, and injected JavaScript drives the page's video element; any other URL goes
 * to a MediaPlayer. A MediaSessionCompat and a MediaStyle notification expose play, pause, skip,
 * seek and stop. Session callbacks call the control methods directly, while notification buttons
 * reach them as intents through onStartCommand. While the WebView path is active and playing,
 * three main-looper loops run: keep-alive every 20 s, position sync every 2 s and ad-block every
 * 0.5 s. Each loop stops itself once isPlaying or isYouTubePlayback turns false, and
 * startKeepAlive restarts all three; the sync loop reads the page's URL, time and metadata back
 * into the shared fields and refreshes the session.
 */
package com.qualevel.webbrowser.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.qualevel.webbrowser.R;
import com.qualevel.webbrowser.activities.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lifecycle: onCreate builds the session and goes to the foreground at once, before any command
 * arrives. onStartCommand then returns START_STICKY on every path, and onDestroy tears down the
 * WebView, wake lock and session. Callers can reach the running object through getInstance or by
 * binding for an AudioBinder.
 */
public class AudioService extends Service {

    /**
     * ACTION_START and ACTION_START_AUDIO take the same branch in onStartCommand. That branch
     * reads the extras "title", "url", "playlist", "curentduration" (start position in seconds)
     * and "duration".
     */
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_START = "START";
    public static final String ACTION_START_AUDIO = "START_AUDIO";

    /**
     * These three actions and ACTION_STOP come back to onStartCommand from the notification's
     * PendingIntents. Each one maps to a single control method.
     */
    public static final String ACTION_PLAY_PAUSE = "PLAY_PAUSE";
    public static final String ACTION_NEXT = "NEXT";
    public static final String ACTION_PREVIOUS = "PREVIOUS";
    /**
     * The audio manager is looked up once in onCreate. Focus requests are made only on the
     * MediaPlayer path and in every keep-alive tick.
     */
    private AudioManager audioManager;
    /**
     * Stays null until requestAudioFocus runs on API 26 or later. Each request replaces it, and
     * abandonAudioFocus abandons whichever request was stored last.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * Runs on the main looper and carries the keep-alive chain, the ad-block chain, the delayed
     * script injections, the playlist scrape retries and the download-button retries. Calling
     * removeCallbacksAndMessages(null) on it, as startKeepAlive and stopKeepAlive do, cancels
     * every one of these at once.
     */
    private Handler keepAliveHandler;
    /**
     * Set from the intent's "duration" extra and from each sync tick that reports a known length.
     * pushMediaSessionState multiplies it by 1000, so 215 becomes a session duration of 215000 ms.
     */
    private int totalDuration = 0; // seconds
    /**
     * Besides spacing the keep-alive ticks, this value sets the width of the wall-clock windows
     * that decide which ticks also run the buffering and quality scripts.
     */
    private static final long KEEP_ALIVE_INTERVAL = 20000; // 20 seconds

    // Track if we're using WebView for YouTube playback
    private boolean isYouTubePlayback = false;

    /**
     * Used as the log tag for most messages from this service.
     */
    private static final String TAG = "AudioService";
    /**
     * The same id must be used in createNotificationChannel and in the notification builder. On
     * API 26+, a notification posted to a channel that does not exist is not shown.
     */
    private static final String AUDIO_CHANNEL_ID = "audio_playback_channel";

    /**
     * Created in onCreate before the first notification is built, because createNotification reads
     * its session token. It is released in onDestroy.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Every startForeground and notify call uses this same id. Each call therefore replaces the
     * one service notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 456;

    /**
     * Non-null only after the non-YouTube path has created a player, and cleared by
     * releaseMediaPlayer. The focus listener and the public isPlaying method act on this player
     * alone.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The lock is not reference counted, so one release drops it no matter how many acquire calls
     * came before. The code acquires it only when isHeld is false.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Built once by initBackgroundWebView and reused for each track. stopAudioPlayback only blanks
     * it; onDestroy destroys it and sets the field back to null.
     */
    private WebView backgroundWebView;

    // Ad-blocking domains for background audio
    private static final String[] AD_BLOCK_DOMAINS = {
            "doubleclick.net",
            "googlesyndication.com",
            "googleadservices.com",
            "adservice.google.com",
            "pagead2.googlesyndication.com",
            "pubads.g.doubleclick.net",
            "static.doubleclick.net",
            "amazon-adsystem.com",
            "adnxs.com"
    };

    // Current media info
    private String currentTitle = "Music Player";
    /**
     * The current playback position in whole seconds. loadYouTubeInBackground sends it as the "&t="
     * start offset.
     */
    private int currentPosition = 0; // seconds
    /**
     * The sync loop replaces this value when the page's address points to a different video ID.
     * playlist matching and thumbnail lookup both derive the video ID from it.
     */
    private String currentUrl = "";
    /**
     * Overwritten by a sync tick whenever the page reports a non-empty channel name that differs
     * from the stored one.
     */
    private String currentArtist = "YouTube"; // Default artist name

    // Playlist management
    private final List<Track> playlist = new ArrayList<>();
    /**
     * Stays -1 until a playlist is built. Index arithmetic in skipToNext and skipToPrevious runs
     * only when the WebView path is not active; otherwise the page's own buttons handle skipping.
     */
    private int currentPlaylistIndex = -1;

    // Binder for activity to bind to service
    private final IBinder binder = new AudioBinder();

    // Playback state
    private boolean isPlaying = false;

    // Flag: background WebView has been initialized at least once
    private boolean isBackgroundWebViewInitialized = false;

    // Debouncing for auto-advance
    private long lastSkipTime = 0;
    /**
     * Within 5 s of a skip, skipToNext returns early. This includes calls triggered by the sync
     * loop's "ended" detection, so one ending cannot fire two skips in a row.
     */
    private static final long SKIP_DEBOUNCE_MS = 5000;

    /**
     * Assigned in onCreate and cleared first thing in onDestroy, so it is null whenever no service
     * object is alive.
     */
    private static AudioService instance;

    /**
     * Returns null when the service is not running, so callers must check the result before using
     * it.
     */
    public static AudioService getInstance() {
        return instance;
    }

    /**
     * True only when both the WebView path and the playing flag are set. A MediaPlayer that is
     * playing does not count here.
     */
    public boolean isYouTubePlaybackActive() {
        return isYouTubePlayback && isPlaying;
    }
    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Whole seconds, as last written by sync, play, pause, seek or toggle. It can trail the page
     * by up to one sync interval.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Album art for the track at cachedThumbnailUrl. Both fields are cleared together on a track
     * change, so the default icon shows until the new art loads.
     */
    private Bitmap cachedThumbnail = null;
    /**
     * updateMediaSession compares the current thumbnail URL with this value and skips a Glide load
     * when they are equal.
     */
    private String cachedThumbnailUrl = null;

    /**
     * Period of the sync loop. The first sync also comes this long after a start.
     */
    private static final long POSITION_SYNC_INTERVAL = 2000; // ms
    /**
     * Kept apart from keepAliveHandler so the removeCallbacksAndMessages(null) calls on that
     * handler do not cancel the sync loop. stopAudioPlayback removes the sync runnable separately.
     */
    private Handler positionSyncHandler;

    /**
     * Each tick re-runs the playback script, then reads time and metadata back from the page. The
     * runnable posts itself again only while the condition holds. Once paused, stopped or without
     * a WebView, the chain ends until startKeepAlive or startAudioPlayback posts it again.
     */
    private final Runnable positionSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // All three must hold. A missing WebView ends the loop just as a pause does.
            if (isYouTubePlayback && isPlaying && backgroundWebView != null) {
                // 1. Keep the video playing
                injectPlaybackScript();

                // 2. Sync current timing and metadata from hidden WebView
                syncCurrentTimeFromWebView(() -> {
                    // Update happens in the sync callback via updateMediaSession()
                });

                // Reschedule continuous loop for the next sync tick
                positionSyncHandler.postDelayed(this, POSITION_SYNC_INTERVAL);
            }
        }
    };

    /**
     * Compares two YouTube video URLs to see if they point to the same video ID.
     */
    private boolean isSameVideoUrl(String url1, String url2) {
        // Matches by the video ID after "v=", so "watch?v=abc&list=PL1" and "watch?v=abc&t=75s"
        // both give "abc" and count as the same video. If either URL has no "v=", it falls back to
        // exact string equality, which is false when url1 is null.
        String id1 = extractVideoId(url1);
        String id2 = extractVideoId(url2);
        if (id1 != null && id2 != null) {
            return id1.equals(id2);
        }
        return url1 != null && url1.equals(url2);
    }

    /**
     * Synchronizes current time playback status and metadata directly from hidden WebView.
     */
    private void syncCurrentTimeFromWebView(Runnable onComplete) {
        // onComplete runs exactly once on every path. It runs here when there is no WebView, and
        // otherwise in the finally block, which also covers the early return for a null result.
        if (backgroundWebView == null) {
            onComplete.run();
            return;
        }

        // Query video time, play state, and metadata
        String syncScript = "(function() {\n" +
                "  try {\n" +
                "    var video = document.querySelector('video');\n" +
                "    var data = {\n" +
                "      url: window.location.href,\n" +
                "      title: null,\n" +
                "      artist: null,\n" +
                "      currentTime: -1,\n" +
                "      duration: -1,\n" +
                "      paused: true,\n" +
                "      ended: false\n" +
                "    };\n" +
                "\n" +
                "    if (video) {\n" +
                "      data.currentTime = video.currentTime;\n" +
                "      data.duration = video.duration || -1;\n" +
                "      data.paused = video.paused;\n" +
                "      // Only report 'ended' if we have a valid duration and we are actually at the end\n" +
                "      // This prevents false 'ended' signals during initial load or buffering\n" +
                "      data.ended = video.ended || (video.duration > 0 && Math.abs(video.duration - video.currentTime) < 0.5);\n" +
                "    }\n" +
                "\n" +
                "    var titleEl = document.querySelector('h1.title') || \n" +
                "                  document.querySelector('h1.ytd-video-primary-info-renderer') ||\n" +
                "                  document.querySelector('h1.yt-formatted-string') ||\n" +
                "                  document.querySelector('.ytp-title-link') ||\n" +
                "                  document.querySelector('.ytp-title-link');\n" +
                "    if (titleEl && titleEl.textContent) {\n" +
                "      data.title = titleEl.textContent.trim();\n" +
                "    } else {\n" +
                "      var docTitle = document.title;\n" +
                "      if (docTitle) {\n" +
                "        data.title = docTitle.replace(/ - YouTube$/, '').replace(/ - YouTube Music$/, '').trim();\n" +
                "      }\n" +
                "    }\n" +
                "\n" +
                "    var owner = document.querySelector('#owner-name a') || \n" +
                "                document.querySelector('ytd-video-owner-renderer #channel-name a') || \n" +
                "                document.querySelector('#upload-info #channel-name a') ||\n" +
                "                document.querySelector('.ytm-channel-name') || \n" +
                "                document.querySelector('.channel-name');\n" +
                "    if (owner && owner.textContent) {\n" +
                "      data.artist = owner.textContent.trim();\n" +
                "    } else {\n" +
                "      var channelLink = document.querySelector('a[href*=\"/channel/\"]') || \n" +
                "                        document.querySelector('a[href*=\"/@\"]');\n" +
                "      if (channelLink && channelLink.textContent) {\n" +
                "        data.artist = channelLink.textContent.trim();\n" +
                "      }\n" +
                "    }\n" +
                "\n" +
                "    return JSON.stringify(data);\n" +
                "  } catch(e) {\n" +
                "    return JSON.stringify({ error: e.toString() });\n" +
                "  }\n" +
                "})()";

        // The script returns a JSON string with the page address, currentTime, duration, paused,
        // ended, title and artist. "ended" is also true when the position is within 0.5 s of a
        // known duration, and a missing duration (NaN) is reported as -1.
        backgroundWebView.evaluateJavascript(syncScript, result -> {
            try {
                // evaluateJavascript hands back the script's value encoded as JSON. Because the
                // script returns a string, the result is a quoted JSON string literal, and "null"
                // means nothing came back.
                if (result == null || result.equals("null")) return;

                String jsonString = result;
                // Strips the outer quotes and undoes escaped quotes and backslashes. For example,
                // "{\"url\":\"x\"}" with its quotes becomes {"url":"x"}, ready for JSONObject.
                if (jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
                    jsonString = jsonString.substring(1, jsonString.length() - 1)
                            .replace("\\\"", "\"")
                            .replace("\\\\", "\\");
                }

                // A malformed result throws here and falls through to the catch, which logs the
                // result and leaves every field unchanged.
                JSONObject data = new JSONObject(jsonString);
                // The script's catch branch returns only an "error" key. In that case the whole
                // update is skipped.
                if (!data.has("error")) {
                    // -1 marks a value the page did not report; the checks below keep the stored
                    // values in that case.
                    double sec = data.optDouble("currentTime", -1);
                    double dur = data.optDouble("duration", -1);
                    boolean ended = data.optBoolean("ended", false);
                    String webUrl = data.optString("url", "");
                    // The script reports a missing title or artist as JSON null, read here as "".
                    String webTitle = data.isNull("title") ? "" : data.optString("title", "");
                    String webArtist = data.isNull("artist") ? "" : data.optString("artist", "");

                    // A cast truncates, so 75.9 s is stored as 75. When there is no video the
                    // script reports -1, and the last known position is kept.
                    if (sec >= 0) {
                        currentPosition = (int) sec;
                    }
                    // Only a length the page actually knows updates totalDuration, because the
                    // script maps NaN to -1.
                    if (dur >= 0) {
                        totalDuration = (int) dur;
                    }

                    // Despite its name, this flag also becomes true when only the artist changes.
                    // Either change leads to one updateMediaSession call below.
                    boolean urlChanged = false;

                    // An empty artist never replaces the stored one, so the default or last known
                    // channel name stays until the page reports a new one.
                    if (!webArtist.isEmpty() && !webArtist.equals(currentArtist)) {
                        Log.d(TAG, "Artist/Channel name updated from sync: " + webArtist);
                        currentArtist = webArtist;
                        urlChanged = true; // Trigger session update to reflect new artist name
                    }

                    // Detect if YouTube auto-advanced to a new video URL
                    if (!webUrl.isEmpty() && !isSameVideoUrl(webUrl, currentUrl)) {
                        // The page can move to another video on its own, through autoplay or the
                        // next-button click in skipToNext. The page address is therefore taken as
                        // the current track. Comparing video IDs keeps changes to parameters alone
                        // from counting as a new track.
                        Log.d(TAG, "Detecting auto-advance/URL change from " + currentUrl + " to " + webUrl);
                        currentUrl = webUrl;
                        // If the new page has not rendered a title yet, the previous title stays
                        // until a later tick.
                        if (!webTitle.isEmpty()) {
                            currentTitle = webTitle;
                        }
                        // This discards the position read a few lines above in the same tick, so
                        // the new track starts at 0 in the session.
                        currentPosition = 0; // Reset position for new track
                        urlChanged = true;

                        // Clear cached thumbnails for new track
                        cachedThumbnail = null;
                        // With both cache fields cleared, updateMediaSession shows the default
                        // icon at once and loads the new track's art.
                        cachedThumbnailUrl = null;

                        // Sync playlist index if track found in built playlist
                        int foundIdx = findMatchingTrackIndex(currentUrl);
                        // A video that is not in the playlist leaves the old index in place.
                        if (foundIdx != -1) {
                            currentPlaylistIndex = foundIdx;
                        }
                    }

                    if (urlChanged) {
                        // Position-only changes do not push a new state. Controllers extrapolate
                        // from the last PLAYING state, which carries speed 1.0 and a timestamp.
                        updateMediaSession();
                    }

                    // Check if current video has ended and advance natively
                    if (ended) {
                        // The 5 s debounce in skipToNext stops a second skip while the page still
                        // reports the old video as ended.
                        Log.d(TAG, "Video ended detected from WebView. Advancing natively...");
                        skipToNext();
                    }
                }
            } catch (Exception e) {
                // Any failure is logged together with the raw result, and the shared fields keep
                // whatever was already set before the exception.
                Log.e(TAG, "Could not parse sync data result: " + result, e);
            } finally {
                // Runs on success, failure and early return alike. The caller's callback never
                // depends on a successful parse.
                onComplete.run();
            }
        });
    }

    /**
     * Publishes in two steps. The current state goes out at once with the cached art or the
     * default icon. If the track's thumbnail URL differs from the cached one, Glide then loads it
     * and a second push follows with the real art. A URL without "v=" has no thumbnail URL, so the
     * default icon stays.
     */
    private void updateMediaSession() {
        String thumbnailUrl = getYoutubeThumbnail(currentUrl);

        Bitmap bitmap = cachedThumbnail != null
                ? cachedThumbnail
                : BitmapFactory.decodeResource(getResources(), R.drawable.ic_music);

        pushMediaSessionState(bitmap);

        // A null thumbnail URL or one already cached ends here, so repeated updates for the same
        // track start no network load.
        if (thumbnailUrl == null || thumbnailUrl.equals(cachedThumbnailUrl)) {
            return;
        }

        // Glide is bound to the application context, so the load is not tied to an activity
        // lifecycle and its callback arrives on the main thread.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(thumbnailUrl)
                .into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(
                            @NonNull Bitmap bmp,
                            @Nullable Transition<? super Bitmap> transition
                    ) {
                        // Art that arrives after the track changed belongs to the old track.
                        if (!thumbnailUrl.equals(getYoutubeThumbnail(currentUrl))) return;
                        // From now on, updates for this track reuse the bitmap and skip the Glide
                        // load.
                        cachedThumbnail = bmp;
                        cachedThumbnailUrl = thumbnailUrl;
                        pushMediaSessionState(bmp);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}
                });
    }
    /**
     * Sets metadata, then playback state, then rebuilds the notification, using the shared fields
     * as they are at call time. Seconds are turned into milliseconds, so position 83 becomes
     * 83000. The speed is 1.0 while playing and 0 while paused, which lets controllers advance or
     * freeze the shown position from the elapsedRealtime stamp.
     */
    private void pushMediaSessionState(Bitmap bitmap) {
        mediaSession.setMetadata(
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, totalDuration * 1000L)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                        .build()
        );

        // Media controllers use this mask to decide which controls to offer. Removing an action
        // here hides it even though its callback in onCreate still exists.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(
                        isPlaying
                                ? PlaybackStateCompat.STATE_PLAYING
                                : PlaybackStateCompat.STATE_PAUSED,
                        currentPosition * 1000L,
                        isPlaying ? 1.0f : 0.0f,
                        SystemClock.elapsedRealtime()
                )
                .build();

        // Must be set after the metadata so controllers see the new track and the new state
        // together.
        mediaSession.setPlaybackState(state);

        // The notification's play/pause icon is read from isPlaying, so it is rebuilt on every
        // push.
        updateNotification();
    }
    private String getYoutubeThumbnail(String url) {

        String videoId = null;

        if (url != null && url.contains("v=")) {
            videoId = url.split("v=")[1];

            int ampersandIndex = videoId.indexOf("&");
            if (ampersandIndex != -1) {
                videoId = videoId.substring(0, ampersandIndex);
            }
        }

        if (videoId == null) return null;

        return "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
    }
    /**
     * Order matters here. The session must exist before createNotification reads its token, and
     * the channel must exist before startForeground posts on API 26+. Both handlers are ready
     * before onStartCommand can run, because Android calls onCreate first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Published before setup finishes, so getInstance can return an object whose session or
        // handlers are not yet assigned if it is read during this method.
        instance = this; // Assign singleton instance

        Log.d(TAG, "Audio service created");

        // The same default drawable that updateMediaSession uses when no thumbnail is cached.
        Bitmap artwork = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.ic_music
        );
        mediaSession = new MediaSessionCompat(this, "AudioSession");

        // An inactive session is not offered to system media controllers, so it is activated
        // before anything is published.
        mediaSession.setActive(true);

        // Placeholder metadata shown until the first updateMediaSession replaces it with the real
        // track.
        mediaSession.setMetadata(
                new MediaMetadataCompat.Builder()
                        .putString(
                                MediaMetadataCompat.METADATA_KEY_TITLE,
                                "Casey"
                        )
                        .putString(
                                MediaMetadataCompat.METADATA_KEY_ARTIST,
                                "YouTube"
                        )
                        .putBitmap(
                                MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                artwork
                        )
                        .build()
        );

        // Maps system media controls to the control methods. Play and pause go only to the WebView
        // methods, not to the MediaPlayer; next and previous go through the same debounce and
        // playlist logic as the notification buttons.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                Log.d("Casey", "Play");
                playYoutube();   // play the video in the hidden youtube webview

            }

            @Override
            public void onPause() {
                Log.d("Casey", "Pause");
                pauseYoutube();  // pause the video in the webview

            }

            @Override
            public void onSeekTo(long pos) {

                // The seek position arrives in milliseconds and becomes fractional seconds for the
                // video element, so 83500 sets currentTime to 83.5.
                String js =
                        "var v=document.querySelector('video');" +
                                "if(v){v.currentTime=" + (pos / 1000.0) + ";}";

                // Without a WebView only the stored position and session change; nothing is sent
                // to a page.
                if (backgroundWebView != null) {

                    backgroundWebView.evaluateJavascript(
                            js,
                            null
                    );
                }
                // Integer division truncates, so 83500 ms is stored as 83 s. toIntExact throws if
                // the seconds do not fit in an int.
                currentPosition = Math.toIntExact(pos / 1000);
                Log.d(TAG,"onSeekTo:"+currentPosition);
                // The seek is published at once instead of waiting for the next sync tick.
                updateMediaSession();

            }


            @Override
            public void onSkipToNext() {
                Log.d("Casey", "Next");
                skipToNext();

            }

            @Override
            public void onSkipToPrevious() {
                Log.d("Casey", "Previous");
                skipToPrevious();

            }

            @Override
            public void onStop() {
                // Ends playback and stops the whole service, the same as the notification's Stop
                // action.
                stopAudioPlayback();
            }
        });
        // Read by requestAudioFocus and abandonAudioFocus, which both skip their work when this is
        // null.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Must run before startForeground below so the first notification has a channel on API
        // 26+.
        createNotificationChannel();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the main-looper loops
        // and the WebView keep working.
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "AtlasBrowser:AudioWakeLock"
        );
        // With reference counting off, the separate acquire and release calls in several methods
        // do not need to balance.
        wakeLock.setReferenceCounted(false);

        // Both handlers use the main looper. Runnables posted on either run on the main thread,
        // the same thread that creates and drives the WebView.
        keepAliveHandler = new Handler(Looper.getMainLooper());
        positionSyncHandler = new Handler(Looper.getMainLooper());

        // Built while isPlaying is still false, so the first notification shows the Play action.
        Notification initialNotification = createNotification();

        // The service enters the foreground as soon as it is created, before a command says what
        // to play.
        startForeground(
                NOTIFICATION_ID,
                initialNotification
        );
    }

    /**
     * A sticky restart delivers a null intent. The service then stays up with its current state
     * and does nothing new.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }

        // An unknown or missing action falls through the switch and only returns START_STICKY.
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);

        if (action != null) {
            switch (action) {
                case ACTION_START:
                case ACTION_START_AUDIO:
                    String title = intent.getStringExtra("title");
                    String url = intent.getStringExtra("url");
                    String playlistJson = intent.getStringExtra("playlist");
                    Log.d(TAG, "Starting audio playback for: " + title + ", URL: " + url);

                    // Only YouTube URLs start playback from here. Any other URL, or none, stops
                    // the service.
                    if (url != null && isYouTubeUrl(url)) {
                        // The position is read from the "curentduration" extra in seconds, and
                        // both values default to 0 when the extra is absent.
                        int position = intent.getIntExtra("curentduration", 0);
                        int duration = intent.getIntExtra("duration", 0);
                        startAudioPlayback(title, url, position, duration, playlistJson);
                    } else {
                        Log.d(TAG, "Non-YouTube URL - background playback not supported: " + url);
                        stopSelf();
                    }
                    break;

                case ACTION_PLAY_PAUSE:
                    // Either action flips between play and pause on the active path. On the
                    // WebView path the page is clicked; otherwise the MediaPlayer is used.
                    togglePlayback();
                    break;

                case ACTION_NEXT:
                    Log.d(TAG, "Skipping to next track");
                    skipToNext();
                    break;

                case ACTION_PREVIOUS:
                    Log.d(TAG, "Skipping to previous track");
                    skipToPrevious();
                    break;

                case ACTION_STOP:
                    Log.d(TAG, "Stopping audio playback");
                    stopAudioPlayback();
                    break;
            }
        }

        // Every handled command, and every unknown one, asks the system to recreate the service if
        // it is killed.
        return START_STICKY;
    }


    private void togglePlayback() {
        // The page's own button is clicked when one is found, so the page stays consistent with
        // its controls. isPlaying is then read back from the page rather than flipped locally, so
        // the notification shows the page's real state. The manualPause marker is set first, as
        // pauseYoutube and playYoutube set it, so the injected onpause handler keeps a pause.
        if (isYouTubePlayback && backgroundWebView != null) {
            // Click the YTM button, the YT button or the video itself, then report the final state
            String diagnosticScript = "(() => {" +
                    "    const report = { log: [], paused: true, foundVideo: false };" +
                    "    try {" +
                    "        const current = document.querySelector('video');" +
                    "        if (current) current.dataset.manualPause = current.paused ? 'false' : 'true';" +
                    "        const ytmButton = document.getElementById('play-pause-button');" +
                    "        if (ytmButton) { report.log.push('Found YTM button'); ytmButton.click(); } else {" +
                    "            report.log.push('YTM button not found');" +
                    "            const ytButton = document.querySelector('.ytp-play-button');" +
                    "            if (ytButton) { report.log.push('Found YT button'); ytButton.click(); } else {" +
                    "                report.log.push('YT button not found');" +
                    "                const video = document.querySelector('video');" +
                    "                if (video) { report.log.push('Found video. Paused: ' + video.paused); video.paused ? video.play() : video.pause(); } else {" +
                    "                    report.log.push('Video element not found');" +
                    "                }" +
                    "            }" +
                    "        }" +
                    "        const video = document.querySelector('video');" +
                    "        if (video) { report.foundVideo = true; report.paused = video.paused; report.currentTime=video.currentTime; report.log.push('Final state. Paused: ' + video.paused); } else {" +
                    "            report.log.push('Final check: video not found');" +
                    "        }" +
                    "    } catch (e) { report.log.push('Error: ' + e.message); }" +
                    "    return JSON.stringify(report);" +
                    "})()";

            // The callback runs after the click, so the reported state is the page's state after
            // the toggle. The session is updated only inside this callback.
            backgroundWebView.evaluateJavascript(diagnosticScript, result -> {
                try {
                    // A null result leaves isPlaying and the notification unchanged.
                    if (result == null || result.equals("null")) {
                        Log.e(TAG, "JS script returned null. Cannot update playback state.");
                        return;
                    }

                    // The result from evaluateJavascript is a JSON string which itself needs to be parsed
                    String jsonString = result;
                    // Strips the outer quotes and undoes escaped quotes, so the report's JSON text
                    // can be parsed below.
                    if (jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
                        jsonString = jsonString.substring(1, jsonString.length() - 1).replace("\\\"", "\"");
                    }

                    // toString(2) in the log call below prints the report with two-space
                    // indentation.
                    JSONObject report = new JSONObject(jsonString);
                    Log.d(TAG, "JS Report: " + report.toString(2));

                    // getBoolean and getDouble throw JSONException when a key is missing. The
                    // report carries currentTime only when a video was found, and the catch below
                    // handles the missing key.
                    isPlaying = !report.getBoolean("paused");
                    currentPosition = (int) report.getDouble("currentTime");
                    // Update media session and notification within the callback
                    updateMediaSession();
                    // The loops ended themselves while paused, so a resume starts them again.
                    if (isPlaying) startKeepAlive();
                    // Queues one more notification rebuild on the main thread after this callback
                    // returns.
                    new Handler(Looper.getMainLooper()).post(this::updateNotification);

                } catch (JSONException e) {
                    // Logs the raw result so the report's log entries can still be read when
                    // parsing fails.
                    Log.e(TAG, "Failed to parse JS diagnostic report: " + result, e);
                }
            });

        } else if (mediaPlayer != null) {
            // The MediaPlayer branch works synchronously, and isPlaying is read back from the
            // player rather than flipped.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
            isPlaying = mediaPlayer.isPlaying();
            updateNotification();
        }
    }

    // Play: start the video in hidden YouTube WebView
    private void playYoutube() {
        // Without a WebView only the session state changes to playing, and no loops are started.
        if (backgroundWebView == null) {
            isPlaying = true;
            updateMediaSession();
            return;
        }
        // Clears the manualPause marker so the injected onpause handler resumes this video again.
        // The script returns the position, or -1 when there is no video.
        String playJs =
                "(function(){var v=document.querySelector('video');if(v){" +
                "v.dataset.manualPause='false'; " +
                "v.play();" +
                "return v.currentTime;}return -1;})()";
        // The result is the number as text, for example "42.7", which is stored as 42. A
        // non-numeric result is logged, and playback is still marked as started.
        backgroundWebView.evaluateJavascript(playJs, result -> {
            if (result != null) {
                try {
                    double t = Double.parseDouble(result);
                    if (t >= 0) currentPosition = (int) t;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "playYoutube: could not parse currentTime: " + result, e);
                }
            }
            isPlaying = true;
            updateMediaSession();
            // The loops ended themselves while paused, so this restarts keep-alive, sync and
            // ad-block and takes the wake lock again.
            startKeepAlive();
        });
    }

    // Pause: pause the video in hidden YouTube WebView
    private void pauseYoutube() {
        // Without a WebView only the session state changes to paused.
        if (backgroundWebView == null) {
            isPlaying = false;
            updateMediaSession();
            return;
        }
        // The manualPause marker stops the injected playback script and the onpause handler from
        // resuming this video. The keep-alive, sync and ad-block loops end on their own once they
        // see isPlaying is false, and the ad-block loop then releases the wake lock.
        String pauseJs =
                "(function(){var v=document.querySelector('video');if(v){" +
                "v.dataset.manualPause='true'; " +
                "v.pause();" +
                "return v.currentTime;}return -1;})()";
        // The result is parsed the same way as in playYoutube, with -1 leaving the position
        // unchanged. No loop is restarted here.
        backgroundWebView.evaluateJavascript(pauseJs, result -> {
            if (result != null) {
                try {
                    double t = Double.parseDouble(result);
                    if (t >= 0) currentPosition = (int) t;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "pauseYoutube: could not parse currentTime: " + result, e);
                }
            }
            isPlaying = false;
            updateMediaSession();
        });
    }

    /**
     * Parse playlist directly from intent-provided JSON.
     * Called at playback start so we don't needlessly scrape the DOM.
     */
    private void parsePlaylistFromJson(String json) {
        // Expects a JSON array of objects with "title" and "url". A quoted string or a raw array
        // both work, because unwrapJsString returns raw input unchanged and turns null into "[]".
        // An empty array or any error falls back to buildPlaylistForCurrentTrack.
        try {
            String cleaned = unwrapJsString(json);
            JSONArray arr = new JSONArray(cleaned);
            // An empty array clears nothing and drops through to the fallback, so the old playlist
            // is replaced only when there is something to replace it with.
            if (arr.length() > 0) {
                playlist.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String title = o.optString("title", "Unknown");
                    String href = o.optString("url", "");
                    // Entries without a URL are skipped, and a missing title becomes "Unknown".
                    if (!href.isEmpty()) {
                        playlist.add(new Track(title, href));
                    }
                }
                // Matches the playing video by ID and uses index 0 when it is not in the list.
                // currentUrl must already hold the new track, which startAudioPlayback ensures.
                currentPlaylistIndex = findMatchingTrackIndex(currentUrl);
                if (currentPlaylistIndex == -1) currentPlaylistIndex = 0;
                Log.d(TAG, "Loaded playlist from intent extra with " + playlist.size() + " tracks");
                // Returning here skips the fallback, which would otherwise replace the parsed list
                // with a single track.
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse playlist intent extra JSON", e);
        }
        // Fallback: build from current track only
        buildPlaylistForCurrentTrack();
    }

    /**
     * The position and URL are stored before anything loads, because loadYouTubeInBackground reads
     * currentPosition for the "&t=" start offset. The playlist is built afterwards, and it matches
     * entries against currentUrl.
     */
    private void startAudioPlayback(String title, String url, int position, int duration, String playlistJson) {
        // A null title or URL keeps the previous value, while position and duration are always
        // overwritten and are 0 when the extras were absent.
        if (title != null) currentTitle = title;
        currentPosition = position;
        totalDuration = duration;
        if (url != null) currentUrl = url;

        Log.d(TAG, "Starting audio playback for: " + currentTitle + ", URL: " + currentUrl);

        // onStartCommand only calls here for YouTube URLs, so in that flow this branch is the one
        // taken.
        if (isYouTubeUrl(currentUrl)) {
            Log.d(TAG, "YouTube URL detected - using alternate playback method");
            isPlaying = true;
            isYouTubePlayback = true;

            // Taken before any loading so the CPU stays awake while the page loads.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.d(TAG, "Wake lock acquired for YouTube playback");
            }

            // Initialise background WebView once
            if (!isBackgroundWebViewInitialized) {
                // If initialisation failed, the flag stays false and the next start tries again.
                initBackgroundWebView();
            }

            // Load the video and keep nudging playback for the first seconds
            if (isBackgroundWebViewInitialized && backgroundWebView != null) {
                // Ten seconds of rapid injection means 20 ticks at 500 ms, starting right away.
                loadYouTubeInBackground(currentUrl);
                triggerRapidPlaybackInjection(10);
            }

            // Build playlist — prefer intent-provided JSON, fall back to DOM scraping
            if (playlistJson != null && !playlistJson.isEmpty()) {
                // Intent-provided JSON wins. Without it, a single-track list is seeded and a page
                // scrape is scheduled for playlist URLs.
                parsePlaylistFromJson(playlistJson);
            } else {
                buildPlaylistForCurrentTrack();
            }

            // Publishes the new track at once, before any sync tick has read the page.
            updateMediaSession();
            startKeepAlive();
            // Removing any queued tick before posting keeps a second start from leaving two sync
            // chains running.
            positionSyncHandler.removeCallbacks(positionSyncRunnable);
            positionSyncHandler.postDelayed(positionSyncRunnable, POSITION_SYNC_INTERVAL);

            // Foreground again with a freshly built notification, which shows the new title and
            // the Pause action.
            startForeground(NOTIFICATION_ID, createNotification());
            return;
        }

        // Non-YouTube
        isYouTubePlayback = false;
        Log.d(TAG, "Non-YouTube URL detected - stopping background playback");
        stopSelf();

        // From here on the non-YouTube URL plays through a MediaPlayer that holds audio focus.
        requestAudioFocus();

        try {
            // Any earlier player is released first, so at most one player exists.
            releaseMediaPlayer();
            mediaPlayer = new MediaPlayer();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setDataSource(this, Uri.parse(currentUrl));
            // Preparation is asynchronous, and playback starts only in the prepared listener.
            mediaPlayer.prepareAsync();
            // Starts the prepared player and marks it playing, so the notification switches to
            // Pause.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                isPlaying = true;
                updateNotification();
            });
            // On this path the end of a track stops playback; there is no automatic move to the
            // next playlist entry.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                updateNotification();
            });
            // Returning false means the error was not handled. MediaPlayer then also calls the
            // completion listener, which sets the same stopped state.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "MediaPlayer error: " + what + ", " + extra);
                isPlaying = false;
                updateNotification();
                return false;
            });
        } catch (IOException e) {
            // A bad data source leaves the player unprepared, but startForeground below still
            // runs.
            Log.e(TAG, "Error setting data source: " + e.getMessage());
        }

        startForeground(NOTIFICATION_ID, createNotification());
    }

    /**
     * Starts the embedded Python runtime once per process, since Python.start must come before
     * getInstance. It then calls list_and_download in the download_youtube module with the link,
     * synchronously on the calling thread.
     */
    private void downloadVideo(String link) {
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(this));
        }

        Python py = Python.getInstance();
        PyObject module = py.getModule("download_youtube");

        // call python function
        module.callAttr("list_and_download",link);
    }

    /**
     * Tears down in order: the MediaPlayer, then audio focus, then the WebView path's loops, page
     * and wake lock, and finally the foreground notification and the service.
     */
    private void stopAudioPlayback() {
        releaseMediaPlayer();
        abandonAudioFocus();

        // Cleanup YouTube WebView if it was being used
        if (isYouTubePlayback) {
            // stopKeepAlive clears everything on keepAliveHandler, including the ad-block chain
            // and pending injections. The sync loop runs on its own handler and is removed on the
            // next line.
            stopKeepAlive();
            positionSyncHandler.removeCallbacks(positionSyncRunnable);

            if (backgroundWebView != null) {
                // Loading a blank page stops the page's media right away, before onDestroy
                // destroys the view.
                backgroundWebView.loadUrl("about:blank"); // stop playback & clear
                Log.d(TAG, "Cleared background WebView content");
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "Wake lock released");
            }

            isYouTubePlayback = false;
        }

        isPlaying = false;
        // true removes the notification as the service leaves the foreground.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops and releases the player, logs any exception, and sets the field to null on every path
     * so the next start creates a fresh player.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaPlayer: " + e.getMessage());
            }
            mediaPlayer = null;
        }
    }

    /**
     * API 26+ uses an AudioFocusRequest, which is stored for abandonAudioFocus; older versions
     * register the listener with the music stream. The result is only logged, so playback goes on
     * whether focus is granted or denied.
     */
    private void requestAudioFocus() {
        if (audioManager != null) {
            int result;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build();

                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(
                        audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                );
            }

            // GRANTED and DENIED are the only labels logged. A delayed grant, allowed by
            // setAcceptsDelayedFocusGain, is logged as DENIED.
            Log.d(TAG, "Audio focus request result: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "GRANTED" : "DENIED"));
        }
    }

    /**
     * Must use the same request object, or the same listener on older versions, that
     * requestAudioFocus registered.
     */
    private void abandonAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
        }
    }

    /**
     * Acts only on the MediaPlayer; focus changes do not touch the WebView path. Both loss cases
     * below set isPlaying to false when they pause, so the resume under GAIN applies only when the
     * player stopped without going through them.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resume playback
                        if (mediaPlayer != null) {
                            // Restores full volume after a duck lowered it to 0.3.
                            mediaPlayer.setVolume(1.0f, 1.0f);

                            // If we are supposed to be playing but the player is stopped/paused, resume
                            if (!mediaPlayer.isPlaying() && isPlaying) {
                                mediaPlayer.start();
                                updateNotification(); // Reflect playing state
                            }
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Lost focus for an unbounded amount of time
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            isPlaying = false;
                            updateNotification(); // Reflect paused state
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Short-term loss (e.g. notification sound, incoming call)
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            isPlaying = false;
                            updateNotification(); // Reflect paused state
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lower the volume while another app briefly plays audio
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Ducks to 30% on both channels until focus is gained again.
                            mediaPlayer.setVolume(0.3f, 0.3f);
                        }
                        break;
                }
            };

    /**
     * Checks if a URL matches any known ad-serving domain.
     */
    private boolean isAdRequest(String url) {
        if (url == null) return false;
        for (String domain : AD_BLOCK_DOMAINS) {
            if (url.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ad-block script that auto-skips YouTube ads as soon as a skip button appears.
     * Returns a report string — filtered to only log actual ad events by injectAdBlockScript().
     */
    private static final String AD_BLOCK_SCRIPT = "(function() {" +
            "  try {" +
            "    var player = document.querySelector('.html5-video-player');" +
            "    var video = document.querySelector('video');" +
            "    if (!player || !video) return 'no player/video';" +
            "    " +
            "    var isAd = player.classList.contains('ad-showing') || player.classList.contains('ad-interrupting');" +
            "    " +
            "    var adElements = document.querySelectorAll('.ytp-ad-overlay-container, .ytp-ad-message-container, .ytp-ad-player-overlay, .ytp-ad-companion-card');" +
            "    for (var i = 0; i < adElements.length; i++) {" +
            "      adElements[i].style.display = 'none';" +
            "    }" +
            "    " +
            "    if (!isAd) {" +
            "      if (video.dataset.atlasMutedForAd === '1') {" +
            "        video.muted = false;" +
            "        video.dataset.atlasMutedForAd = '0';" +
            "      }" +
            "      if (video.playbackRate > 2.0) {" +
            "        video.playbackRate = 1.0;" +
            "      }" +
            "      return 'no ad';" +
            "    }" +
            "    " +
            "    var skipButtons = [" +
            "      '.ytp-ad-skip-button'," +
            "      '.ytp-ad-skip-button-modern'," +
            "      '.ytp-skip-ad-button'," +
            "      '.ytp-ad-skip-button-slot'," +
            "      '.ytp-ad-skip-button-text'" +
            "    ];" +
            "    for (var j = 0; j < skipButtons.length; j++) {" +
            "      var btn = document.querySelector(skipButtons[j]);" +
            "      if (btn) {" +
            "        btn.click();" +
            "        var clickEvent = new MouseEvent('click', { bubbles: true, cancelable: true });" +
            "        btn.dispatchEvent(clickEvent);" +
            "        return 'skipped via button: ' + skipButtons[j];" +
            "      }" +
            "    }" +
            "    " +
            "    var closeBtn = document.querySelector('.ytp-ad-overlay-close-button');" +
            "    if (closeBtn) { closeBtn.click(); }" +
            "    " +
            "    if (!video.muted) {" +
            "      video.dataset.atlasMutedForAd = '1';" +
            "      video.muted = true;" +
            "    }" +
            "    " +
            "    video.playbackRate = 16.0;" +
            "    " +
            "    if (video.duration && isFinite(video.duration) && video.duration > 0) {" +
            "      video.currentTime = video.duration - 0.1;" +
            "    }" +
            "    return 'fast-forwarded unskippable ad';" +
            "  } catch(e) { return 'Error: ' + e.toString(); }" +
            "})()";

    /**
     * Returns an empty 200 OK response for blocked ad requests.
     */
    private WebResourceResponse blockedResponse() {
        // Returning a response instead of null stops the WebView from fetching the request; the ad
        // request gets an empty text body.
        return new WebResourceResponse(
                "text/plain",
                "utf-8",
                new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * Injects the ad-block script to skip/fast-forward YouTube video ads.
     */
    private void injectAdBlockScript() {
        // The script hides ad overlays on every tick. During an ad it clicks the first skip button
        // it finds; otherwise it mutes, plays at 16x and seeks near the end. Once no ad shows, it
        // unmutes the video it muted and resets a playback rate above 2x to 1x.
        if (backgroundWebView != null) {
            backgroundWebView.evaluateJavascript(AD_BLOCK_SCRIPT, result -> {
                // Only log when there's an actual event to report
                if (result != null && !result.contains("no ad") && !result.contains("no player")) {
                    // Routine "no ad" and "no player" results are not logged; skip, fast-forward
                    // and error results are.
                    Log.d(TAG, "Ad-block tick: " + result);
                }
            });
        }
    }

    /**
     * Ad-block period. The first tick after startAdBlockLoop also comes this long later.
     */
    private static final long AD_BLOCK_INTERVAL = 500; // ms

    /**
     * Runs every 500 ms while the WebView path is active and playing. It is posted on
     * keepAliveHandler, so stopKeepAlive and startKeepAlive also cancel it. Once paused it ends and
     * releases the wake lock, which startKeepAlive takes again on resume.
     */
    private final Runnable adBlockRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while playing the WebView path, so a pause ends the chain on its
            // next tick.
            if (isYouTubePlayback && isPlaying && backgroundWebView != null) {
                injectAdBlockScript();
                keepAliveHandler.postDelayed(this, AD_BLOCK_INTERVAL);
            } else if (wakeLock.isHeld()) {
                // The paused branch lets the CPU sleep. startKeepAlive and playTrackAtIndex take
                // the lock again.
                wakeLock.release();
            }
        }
    };

    /**
     * Removing the runnable first keeps a single ad-block chain no matter how often this is
     * called.
     */
    private void startAdBlockLoop() {
        keepAliveHandler.removeCallbacks(adBlockRunnable);
        keepAliveHandler.postDelayed(adBlockRunnable, AD_BLOCK_INTERVAL);
    }


    /**
     * Low importance with no sound or vibration, so the frequent notification rebuilds do not
     * alert the user. Creating a channel whose id already exists does not add a second one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CHANNEL_ID, "Audio Playback",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setDescription("Channel for music playback");
            channel.setSound(null, null);
            channel.enableVibration(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Rebuilt on every state change. Each PendingIntent has its own request code and action, and
     * FLAG_IMMUTABLE gives the mutability flag that Android 12+ requires for PendingIntents.
     */
    private Notification createNotification() {
        // Create intent for notification tap action
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // The main action and launcher category match the intent the home screen uses for
        // MainActivity.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create intent for play/pause action
        Intent playPauseIntent = new Intent(this, AudioService.class);
        // Play/pause comes back to onStartCommand as ACTION_PLAY_PAUSE and reaches togglePlayback
        // there.
        playPauseIntent.setAction(ACTION_PLAY_PAUSE);
        PendingIntent playPausePendingIntent = PendingIntent.getService(
                this,
                1,
                playPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Create intent for stop action
        Intent stopIntent = new Intent(this, AudioService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this,
                2,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent prevIntent = new Intent(this, AudioService.class);
        prevIntent.setAction(ACTION_PREVIOUS);
        PendingIntent prevPendingIntent = PendingIntent.getService(
                this, 3, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent nextIntent = new Intent(this, AudioService.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getService(
                this, 4, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The large icon is always the launcher icon; track art appears only through the media
        // session.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        // Chosen when the notification is built, so isPlaying true gives the pause icon labelled
        // "Pause", and false gives the play icon labelled "Play".
        int playPauseIcon = isPlaying ? R.drawable.ic_pause : R.drawable.ic_play;
        // addAction order below fixes the compact-view indices: 0 Previous, 1 Play/Pause, 2 Next.
        // Stop, at index 3, shows only in the expanded view, so reordering the actions changes
        // which buttons show when collapsed.
        String playPauseText = isPlaying ? "Pause" : "Play";

        // Build the notification
        return new NotificationCompat.Builder(this, AUDIO_CHANNEL_ID)
                .setContentTitle(currentTitle)
                .setContentText("Now Playing")
                .setSmallIcon(R.drawable.ic_music)
                .setLargeIcon(largeIcon)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_play, "Previous", prevPendingIntent)
                .addAction(playPauseIcon, playPauseText, playPausePendingIntent)
                .addAction(R.drawable.ic_play, "Next", nextPendingIntent)
                .addAction(R.drawable.ic_stop, "Stop", stopPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2) // Previous, Play/Pause, Next
                )
                .build();
    }

    // Update notification when playback state changes
    private void updateNotification() {
        // Posting with the foreground id replaces the service's notification in place, without a
        // new startForeground call.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            Notification notification = createNotification();
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    // Whether the native MediaPlayer is currently playing
    public boolean isPlaying() {
        // Reflects only the MediaPlayer. Playback state on the WebView path is reported by
        // isYouTubePlaybackActive instead.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whose getService returns this running instance.
        return binder;
    }

    public class AudioBinder extends Binder {
        /**
         * Hands a bound client direct access to this service's public methods.
         */
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Initializes the background WebView with optimal settings for YouTube playback.
     */
    private void initBackgroundWebView() {
        // The WebView is never attached to a window, so it is measured and laid out by hand to
        // give the page a size. If anything throws, the flag stays false; callers check both the
        // flag and the field before loading.
        Log.d(TAG, "Initializing background WebView for YouTube playback");

        try {
            // Created with the service as its context, on the main thread that all later calls to
            // it also use.
            backgroundWebView = new WebView(this);

            // Give the off-screen WebView a fixed 1280x720 layout
            backgroundWebView.measure(
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY)
            );
            // Without a layout pass the detached view would have zero size.
            backgroundWebView.layout(0, 0, 1280, 720);

            WebSettings backgroundSettings = backgroundWebView.getSettings();

            // Enable necessary features for YouTube
            backgroundSettings.setJavaScriptEnabled(true);
            // File access and cross-origin access from file URLs are off, while content access
            // stays on.
            backgroundSettings.setAllowUniversalAccessFromFileURLs(false);
            backgroundSettings.setAllowFileAccessFromFileURLs(false);

            // Configure for audio playback
            backgroundSettings.setMediaPlaybackRequiresUserGesture(false);
            backgroundSettings.setAllowContentAccess(true);
            backgroundSettings.setAllowFileAccess(false);
            // Normal HTTP caching applies to the page and its resources.
            backgroundSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Set a user agent that identifies as a desktop browser
            backgroundSettings.setUserAgentString(
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.81 Safari/537.36");

            // Block requests to known ad domains
            backgroundWebView.setWebViewClient(new WebViewClient() {
                // WebView calls this off the main thread, so it reads only the static domain list
                // and does not touch the service's playback fields.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String requestUrl = request.getUrl().toString();
                    if (isAdRequest(requestUrl)) {
                        Log.d(TAG, "Blocked ad request: " + requestUrl);
                        return blockedResponse();
                    }
                    // A non-ad request gets the default handling and loads normally.
                    return super.shouldInterceptRequest(view, request);
                }
            });

            // Mark as initialized so we can check and reuse it
            isBackgroundWebViewInitialized = true;
            // Set only after every step above succeeded, so a failed setup can be retried.
            Log.d(TAG, "Background WebView successfully initialized");

        } catch (Exception e) {
            Log.e(TAG, "Error initializing background WebView: " + e.getMessage());
            isBackgroundWebViewInitialized = false;
        }
    }

    /**
     * Loads YouTube in the background WebView.
     */
    private void loadYouTubeInBackground(String url) {
        // Loads the page with a start offset, then schedules script work. The five injections come
        // 3 s later, the ad-block loop starts now, and the video-state check comes after 5 s. The
        // delayed steps are posted on keepAliveHandler, so a removeCallbacksAndMessages(null) on
        // that handler, as in startKeepAlive and stopKeepAlive, cancels any of them that have not
        // run yet.
        Log.d(TAG, "Loading YouTube in background WebView: " + url);

        // Without a WebView nothing is loaded and nothing is scheduled.
        if (backgroundWebView != null) {
            // The start offset joins the query string, or begins one for short links. With
            // currentPosition 75, "watch?v=abc" loads "watch?v=abc&t=75s" and "youtu.be/abc"
            // loads "youtu.be/abc?t=75s".
            backgroundWebView.loadUrl(url + (url.contains("?") ? "&" : "?") + "t=" + currentPosition + "s");

            // Inject scripts after a short delay to ensure page has loaded
            keepAliveHandler.postDelayed(() -> {
                // The playback script goes first so the visibility overrides are in place before
                // the tuning and button scripts run.
                injectPlaybackScript();
                injectBufferingOptimizationScript();
                injectQualityControlScript();
                injectPreloadOptimizationScript();
                injectDownloadButtonScript();
            }, 3000);

            // Starts the 500 ms ad-block chain right away, so ads are handled while the page
            // loads.
            startAdBlockLoop();

            // Check video state after page is fully loaded
            keepAliveHandler.postDelayed(() -> {
                // The check comes 2 s after the injections, giving the download button time to be
                // created before its visibility is decided.
                injectVideoStateMonitor();
            }, 5000);
        }
    }

    /**
     * Call this when video state changes to update download button visibility
     */
    public void updateDownloadButtonVisibility() {
        // Does nothing unless the WebView path is active. The check runs asynchronously and may
        // recreate the button.
        if (isYouTubePlayback && backgroundWebView != null) {
            injectVideoStateMonitor();
        }
    }

    // ─── Playlist helpers ────────────────────────────────────────────────────────

    /** Simple data holder for a single playlist track. */
    private static class Track {
        /**
         * Display title for the session, or "Unknown" when the source had none.
         */
        final String title;
        /**
         * Absolute watch URL; findMatchingTrackIndex compares tracks by the video ID taken from
         * it.
         */
        final String url;
        Track(String title, String url) { this.title = title; this.url = url; }
    }

    /**
     * Called when a new track starts.
     * Resets the retry counter and kicks off a (re)scrape; skipped entirely for non-playlist URLs.
     */
    private void buildPlaylistForCurrentTrack() {
        // The list always starts as a single entry for the current track at index 0, so skipping
        // has a target. A later scrape replaces it only when it finds at least two tracks.
        playlistScrapeRetries = 0;               // fresh track -- start clean
        playlist.clear();
        playlist.add(new Track(currentTitle, currentUrl));
        currentPlaylistIndex = 0;
        // Only URLs with "list=" schedule a scrape, 4 s after loading starts. The scrape runs on
        // keepAliveHandler, so clearing that handler cancels it.
        if (isPlaylistUrl(currentUrl)) {
            // Scrape the page's playlist once it has had time to render
            keepAliveHandler.postDelayed(this::extractPlaylistFromPage, 4000);
        } else {
            Log.d(TAG, "Not a playlist URL - playing single track only");
        }
    }

    /** Returns true if the URL belongs to a YouTube playlist context. */
    private boolean isPlaylistUrl(String url) {
        // True for any URL containing "list=", whatever the host or path.
        return url != null && (url.contains("list="));
    }

    // Number of playlist scrape retries for the current track
    private int playlistScrapeRetries = 0;

    /**
     * Tries three sources in order and keeps the first that yields items: the page's ytInitialData
     * object, desktop playlist panel elements, then mobile ones. It needs at least two tracks;
     * otherwise it retries up to three times, 3 s apart, counted by playlistScrapeRetries, which
     * only buildPlaylistForCurrentTrack resets.
     */
    private void extractPlaylistFromPage() {
        if (backgroundWebView == null) return;

        String js =
            "(function() {\n" +
            "  try {\n" +
            "    var out = [];\n" +
            "    var data = window.ytInitialData;\n" +
            "    if (data && data.contents && data.contents.twoColumnWatchNextResults && \n" +
            "        data.contents.twoColumnWatchNextResults.playlist && \n" +
            "        data.contents.twoColumnWatchNextResults.playlist.playlist) {\n" +
            "      \n" +
            "      var playlistData = data.contents.twoColumnWatchNextResults.playlist.playlist;\n" +
            "      if (playlistData.contents) {\n" +
            "        var items = playlistData.contents;\n" +
            "        for (var i = 0; i < items.length; i++) {\n" +
            "          var item = items[i].playlistPanelVideoRenderer;\n" +
            "          if (item) {\n" +
            "            var title = \"\";\n" +
            "            if (item.title && item.title.runs && item.title.runs[0]) {\n" +
            "              title = item.title.runs[0].text;\n" +
            "            } else if (item.title && item.title.simpleText) {\n" +
            "              title = item.title.simpleText;\n" +
            "            }\n" +
            "            var videoId = item.videoId;\n" +
            "            if (videoId) {\n" +
            "              out.push({\n" +
            "                title: title,\n" +
            "                href: \"/watch?v=\" + videoId + \"&list=\" + playlistData.playlistId\n" +
            "              });\n" +
            "            }\n" +
            "          }\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "    \n" +
            "    if (out.length === 0) {\n" +
            "      var items = document.querySelectorAll('ytd-playlist-panel-video-renderer');\n" +
            "      for (var i = 0; i < items.length; i++) {\n" +
            "        var a = items[i].querySelector('a#wc-endpoint') || items[i].querySelector('a#thumbnail');\n" +
            "        var titleEl = items[i].querySelector('#video-title');\n" +
            "        if (a && titleEl) {\n" +
            "          out.push({ title: titleEl.textContent.trim(), href: a.getAttribute('href') });\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "    \n" +
            "    if (out.length === 0) {\n" +
            "      var mobileItems = document.querySelectorAll('ytm-playlist-panel-video-renderer');\n" +
            "      for (var i = 0; i < mobileItems.length; i++) {\n" +
            "        var a = mobileItems[i].querySelector('a');\n" +
            "        var titleEl = mobileItems[i].querySelector('.playlist-panel-video-title');\n" +
            "        if (a && titleEl) {\n" +
            "          out.push({ title: titleEl.textContent.trim(), href: a.getAttribute('href') });\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "    \n" +
            "    return JSON.stringify(out);\n" +
            "  } catch (e) {\n" +
            "    return JSON.stringify([]);\n" +
            "  }\n" +
            "})()";

        // The script returns a JSON string, or "[]" on error, so an empty scrape and a failed
        // scrape both end up in the retry branch.
        backgroundWebView.evaluateJavascript(js, result -> {
            List<Track> scraped = new ArrayList<>();
            try {
                // Decodes the quoted JSON string handed back by evaluateJavascript; null or "null"
                // becomes "[]".
                String cleaned = unwrapJsString(result);
                JSONArray arr = new JSONArray(cleaned);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // A missing href gives null here and the entry is skipped; a missing title
                    // becomes "Unknown".
                    String href = o.optString("href", null);
                    String title = o.optString("title", "Unknown");
                    if (href != null && !href.isEmpty()) {
                        String fullUrl = href.startsWith("http")
                                ? href
                                : "https://www.youtube.com" + href;
                        scraped.add(new Track(title, fullUrl));
                    }
                }
            } catch (Exception e) {
                // Tracks parsed before the failure stay in the scraped list and are used if there
                // are at least two.
                Log.e(TAG, "Playlist scrape failed to parse: " + result, e);
            }

            // A single item adds nothing over the seeded one-track list, so only two or more
            // replace it.
            if (scraped.size() >= 2) {

                Log.d("Casey===========>", "extractPlaylistFromPage: "+scraped.size());
                Log.d("Casey===========>", "extractPlaylistFromPage: "+scraped.get(0).url);
                playlist.clear();
                playlist.addAll(scraped);
                // Points the index at the playing video, or at the first entry when it is not in
                // the scraped list.
                currentPlaylistIndex = findMatchingTrackIndex(currentUrl);
                if (currentPlaylistIndex == -1) currentPlaylistIndex = 0;
                Log.d(TAG, "Loaded real YouTube playlist with " + playlist.size() + " tracks");
            } else {
                // Playlist not rendered yet — retry up to 3 times, 3 seconds apart
                if (playlistScrapeRetries < 3) {
                    // Counts this retry, so the fourth attempt is the last: at 4, 7, 10 and 13 s
                    // after the first scheduling if nothing cancels them.
                    playlistScrapeRetries++;
                    Log.d(TAG, "Playlist scrape returned too few items, retrying in 3 seconds... (Retry " + playlistScrapeRetries + ")");
                    keepAliveHandler.postDelayed(this::extractPlaylistFromPage, 3000);
                } else {
                    // After the last retry the seeded single-track list stays in place.
                    Log.d(TAG, "Playlist scrape failed after retries, keeping current track only");
                }
            }
        });
    }

    /**
     * The evaluateJavascript callback wraps the JS string in quotes; unwrap it.
     * Uses JSONArray/JSONTokener for reliable parsing instead of manual string surgery.
     */
    private String unwrapJsString(String result) {
        // null, "null" and "undefined" all become "[]", so callers can parse an empty array
        // without a null check. Unquoted input is returned unchanged.
        if (result == null || result.equals("null") || result.equals("undefined")) return "[]";
        if (result.startsWith("\"") && result.endsWith("\"") && result.length() >= 2) {
            // Use JSONTokener to decode the escaped string back to its raw content
            try {
                // Wrapping the literal in brackets makes it a one-element JSON array, so
                // JSONTokener undoes every escape. For example, the result "[{\"t\":\"x\"}]" with
                // its quotes yields the text [{"t":"x"}].
                JSONTokener tokener = new JSONTokener("[" + result + "]");
                JSONArray arr = new JSONArray(tokener);
                return arr.optString(0, "[]");
            } catch (Exception e) {
                // The fallback strips the quotes and reverses the common escapes one by one.
                Log.e(TAG, "unwrapJsString tokener failed", e);
                // Manual fallback
                return result
                        .substring(1, result.length() - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                        .replace("\\/", "/")
                        .replace("\\n", "\n")
                        .replace("\\r", "\r")
                        .replace("\\t", "\t");
            }
        }
        return result;
    }

    /**
     * Returns the index in playlist whose video ID matches the given URL, or -1.
     */
    private int findMatchingTrackIndex(String url) {
        // Returns the first match, so with duplicate videos the earlier index wins. A URL with no
        // ID gives -1 without looking at the list.
        String targetId = extractVideoId(url);
        if (targetId == null) return -1;
        for (int i = 0; i < playlist.size(); i++) {
            if (targetId.equals(extractVideoId(playlist.get(i).url))) return i;
        }
        return -1;
    }

    /** Extracts the v= video ID from a YouTube URL, or null. */
    private String extractVideoId(String url) {
        // Uses the same rule as getYoutubeThumbnail: the text after the first "v=" up to the first
        // "&". "watch?v=abc&t=5" gives "abc", and "youtu.be/abc" gives null.
        if (url == null || !url.contains("v=")) return null;
        String id = url.split("v=")[1];
        int amp = id.indexOf("&");
        if (amp != -1) id = id.substring(0, amp);
        return id;
    }

    /** Fallback: single-track playlist when DOM scraping fails. */
    private void buildFallbackPlaylist() {
        // Seeds the list with the current track at index 0, like buildPlaylistForCurrentTrack but
        // without resetting the retry counter or scheduling a scrape.
        playlist.clear();
        playlist.add(new Track(currentTitle, currentUrl));
        currentPlaylistIndex = 0;
        Log.d(TAG, "Using fallback playlist with 1 track (single video)");
    }

    // ─── Skip controls ───────────────────────────────────────────────────────────

    private void skipToNext() {
        // On the WebView path the page's own next button moves on; the sync loop then sees the new
        // address and updates the URL, title and index. The timestamp is stored before the click,
        // so a failed click still blocks further skips for 5 s.
        if (isYouTubePlayback && backgroundWebView != null) {
            long now = System.currentTimeMillis();
            if (now - lastSkipTime < SKIP_DEBOUNCE_MS) {
                Log.d(TAG, "skipToNext: Ignored (debounced) - last skip was " + (now - lastSkipTime) + "ms ago");
                return;
            }
            lastSkipTime = now;

            Log.d(TAG, "skipToNext: YouTube playback active, clicking native Next button");
            // Tries several selectors in turn and clicks the first button found. The script
            // returns true or false, and evaluateJavascript hands that back as the text "true" or
            // "false".
            String js =
                "(function() {\n" +
                "  var btn = document.querySelector('.ytp-next-button') ||\n" +
                "            document.querySelector('[aria-label=\"Next video\"]') ||\n" +
                "            document.querySelector('[aria-label=\"Next\"]') ||\n" +
                "            document.querySelector('.next-button') ||\n" +
                "            document.querySelector('.ytp-button-next');\n" +
                "  if (btn) {\n" +
                "    btn.click();\n" +
                "    return true;\n" +
                "  }\n" +
                "  return false;\n" +
                "})()";

            backgroundWebView.evaluateJavascript(js, result -> {
                Log.d(TAG, "skipToNext click result: " + result);
                // With no button, playback is marked paused. The loops then end on their next
                // ticks, and the ad-block loop releases the wake lock.
                if (result == null || result.equals("false") || result.equals("null")) {
                    Log.d(TAG, "Next button not found/clicked. Pausing playback.");
                    isPlaying = false;
                    updateMediaSession();
                }
            });
            return;
        }
        // Playlist navigation wraps around: with 3 tracks, index 2 moves to (2 + 1) % 3 = 0.
        if (playlist.isEmpty()) { Log.d(TAG, "skipToNext: playlist empty, nothing to do"); return; }
        currentPlaylistIndex = (currentPlaylistIndex + 1) % playlist.size();
        playTrackAtIndex(currentPlaylistIndex);
    }

    private void skipToPrevious() {
        // Unlike skipToNext, previous has no debounce and ignores whether the click worked.
        if (isYouTubePlayback && backgroundWebView != null) {
            Log.d(TAG, "skipToPrevious: YouTube playback active, clicking native Previous button");
            String js =
                "(function() {\n" +
                "  var btn = document.querySelector('.ytp-prev-button') ||\n" +
                "            document.querySelector('[aria-label=\"Previous video\"]') ||\n" +
                "            document.querySelector('[aria-label=\"Previous\"]') ||\n" +
                "            document.querySelector('.previous-button') ||\n" +
                "            document.querySelector('.ytp-button-prev');\n" +
                "  if (btn) {\n" +
                "    btn.click();\n" +
                "    return true;\n" +
                "  }\n" +
                "  return false;\n" +
                "})()";

            // The result is only logged; the sync loop picks up the new address if the click
            // worked.
            backgroundWebView.evaluateJavascript(js, result -> {
                Log.d(TAG, "skipToPrevious click result: " + result);
            });
            return;
        }
        if (playlist.isEmpty()) { Log.d(TAG, "skipToPrevious: playlist empty, nothing to do"); return; }
        // Adding the size before the modulo keeps the index non-negative: from 0 with 3 tracks, (0
        // - 1 + 3) % 3 = 2.
        currentPlaylistIndex = (currentPlaylistIndex - 1 + playlist.size()) % playlist.size();
        playTrackAtIndex(currentPlaylistIndex);
    }

    /**
     * Navigates to the given index in the playlist.
     */
    private void playTrackAtIndex(int index) {
        // Out-of-range indexes are ignored, leaving all state unchanged.
        if (index < 0 || index >= playlist.size()) return;

        // Update state for the new track
        Track track = playlist.get(index);
        // The state is updated before loading, because loadYouTubeInBackground builds the start
        // offset from currentPosition and updateMediaSession reads these fields.
        currentTitle = track.title;
        currentUrl = track.url;

        // Reset position estimate so sync picks up accurate data
        currentPosition = 0;

        // Mark the new track as playing
        isPlaying = true;

        // Clear stale thumbnail cache so new track artwork loads fresh
        cachedThumbnail = null;
        cachedThumbnailUrl = null;

        Log.d(TAG, "Playing track " + (index + 1) + "/" + playlist.size() + ": " + currentTitle);

        // The wake lock may have been released by the ad-block loop during a pause, so it is taken
        // again here.
        if (!wakeLock.isHeld()) wakeLock.acquire();

        // Initialise background WebView if not yet active (first-ever track, or service was cold-started)
        if (!isBackgroundWebViewInitialized) initBackgroundWebView();

        // A failed initialisation skips loading, but the session and notification below still show
        // the new track.
        if (isBackgroundWebViewInitialized && backgroundWebView != null) {
            // Load the new track and keep nudging playback for the first seconds
            loadYouTubeInBackground(currentUrl);
            triggerRapidPlaybackInjection(10);
        }

        // Set before the rapid-injection chain's first tick runs, because that tick is posted
        // rather than run inline, and it requires this flag.
        isYouTubePlayback = true;
        updateMediaSession();

        if (isPlaying) {
            startKeepAlive();
        }

        // Foreground again so the notification shows the new title.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    /**
     * Repeatedly calls injectPlaybackScript() every 500ms for up to `seconds` seconds
     * to bypass short-term ad obstruction and guarantee playback start.
     */
    private void triggerRapidPlaybackInjection(int seconds) {
        // Uses its own handler, so stopKeepAlive does not cancel it; it ends after maxTicks ticks
        // or once playback stops. With seconds = 10, maxTicks is 20, with the first tick at once
        // and the last about 9.5 s later. Every call starts a separate chain.
        if (backgroundWebView == null) return;
        // A one-element array serves as a counter that the anonymous Runnable can change, because
        // captured locals must be effectively final.
        final int[] ticks = {0};
        final int maxTicks = seconds * 2;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so a pause or a lost WebView ends the chain early.
                if (isPlaying && isYouTubePlayback && backgroundWebView != null && ticks[0] < maxTicks) {
                    injectPlaybackScript();
                    ticks[0]++;
                    handler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Separate method to handle download button state updates
     */
    private void updateDownloadButtonState(String message, String color) {
        // JSONObject.quote escapes each value into a JavaScript string literal, so a message like
        // Done "ok" is embedded as "Done \"ok\"". The script's result is not read.
        if (backgroundWebView != null) {
            // Values are embedded as quoted JS string literals
            String updateScript = "(function() {" +
                    "  var btn = document.getElementById('atlas-download-btn');" +
                    "  if (btn) {" +
                    "    btn.innerHTML = " + JSONObject.quote(message) + ";" +
                    "    btn.style.background = " + JSONObject.quote(color) + ";" +
                    "    return 'Button updated';" +
                    "  }" +
                    "  return 'Button not found';" +
                    "})()";

            backgroundWebView.evaluateJavascript(updateScript, null);
        }
    }

    /**
     * Refreshes the regular notification; the download message is not shown.
     */
    private void updateNotificationWithDownload(String message) {
        updateNotification();
    }

    /**
     * Injects the download button script and retries if it reports an error.
     */
    private void injectDownloadButtonScript() {
        // Removes any existing button by id before building one, so repeated injections leave a
        // single button. A page that is not yet complete returns "Page not ready yet", which is
        // not retried. Any result containing "Error" schedules another attempt after 2 s, with no
        // limit on the number of retries.
        if (backgroundWebView != null) {

            String downloadScript = "(function() {" +
                    "  try {" +
                    "    console.log('Atlas: Starting download button injection');" + // Debug log
                    "    " +
                    "    // Remove existing download button if any\n" +
                    "    var existingBtn = document.getElementById('atlas-download-btn');" +
                    "    if (existingBtn) {" +
                    "      existingBtn.remove();" +
                    "      console.log('Atlas: Removed existing button');" +
                    "    }" +
                    "    " +
                    "    // Wait for page to be fully loaded\n" +
                    "    if (document.readyState !== 'complete') {" +
                    "      console.log('Atlas: Page not ready, readyState: ' + document.readyState);" +
                    "      return 'Page not ready yet';" +
                    "    }" +
                    "    " +
                    "    // Create download button (always create, don't check video state here)\n" +
                    "    var downloadBtn = document.createElement('div');" +
                    "    downloadBtn.id = 'atlas-download-btn';" +
                    "    downloadBtn.innerHTML = 'Download';" +
                    "    downloadBtn.style.cssText = '" +
                    "      position: fixed !important;" +
                    "      top: 80px !important;" +
                    "      right: 20px !important;" +
                    "      background: #ff0000 !important;" +
                    "      color: white !important;" +
                    "      padding: 12px 16px !important;" +
                    "      border-radius: 8px !important;" +
                    "      cursor: pointer !important;" +
                    "      z-index: 999999 !important;" +
                    "      font-size: 14px !important;" +
                    "      font-weight: bold !important;" +
                    "      font-family: Arial, sans-serif !important;" +
                    "      box-shadow: 0 4px 8px rgba(0,0,0,0.3) !important;" +
                    "      border: 2px solid white !important;" +
                    "      transition: all 0.3s ease !important;" +
                    "      min-width: 100px !important;" +
                    "      text-align: center !important;" +
                    "      user-select: none !important;" +
                    "    ';" +
                    "    " +
                    "    // Add hover effect\n" +
                    "    downloadBtn.onmouseover = function() {" +
                    "      this.style.transform = 'scale(1.05)';" +
                    "      this.style.boxShadow = '0 6px 12px rgba(0,0,0,0.4)';" +
                    "    };" +
                    "    " +
                    "    downloadBtn.onmouseout = function() {" +
                    "      this.style.transform = 'scale(1)';" +
                    "      this.style.boxShadow = '0 4px 8px rgba(0,0,0,0.3)';" +
                    "    };" +
                    "    " +
                    "    downloadBtn.onclick = function() {" +
                    "      console.log('Atlas: Download button clicked');" +
                    "      " +
                    "      // Prevent multiple clicks\n" +
                    "      if (this.dataset.downloading === 'true') return;" +
                    "      this.dataset.downloading = 'true';" +
                    "      " +
                    "      this.innerHTML = '\u23f3 Starting...';" +
                    "      this.style.background = '#ff6600';" +
                    "      this.style.cursor = 'wait';" +
                    "      " +
                    "      // Call the download function\n" +
                    "      try {" +
                    "        if (window.AtlasDownload) {" +
                    "          window.AtlasDownload.startDownload(window.location.href);" +
                    "          console.log('Atlas: Download started for: ' + window.location.href);" +
                    "        } else {" +
                    "          console.error('Atlas: AtlasDownload interface not found');" +
                    "        }" +
                    "      } catch(e) {" +
                    "        console.error('Atlas: Error starting download: ' + e);" +
                    "      }" +
                    "      " +
                    "      // Reset button after 5 seconds if still in starting state\n" +
                    "      setTimeout(function() {" +
                    "        if (downloadBtn.innerHTML === '\u23f3 Starting...' && downloadBtn.parentNode) {" +
                    "          downloadBtn.innerHTML = 'Download';" +
                    "          downloadBtn.style.background = '#ff0000';" +
                    "          downloadBtn.style.cursor = 'pointer';" +
                    "          downloadBtn.dataset.downloading = 'false';" +
                    "        }" +
                    "      }, 5000);" +
                    "    };" +
                    "    " +
                    "    // Add to page with multiple fallback methods\n" +
                    "    var added = false;" +
                    "    " +
                    "    // Try adding to body first\n" +
                    "    if (document.body) {" +
                    "      document.body.appendChild(downloadBtn);" +
                    "      added = true;" +
                    "      console.log('Atlas: Button added to body');" +
                    "    } else if (document.documentElement) {" +
                    "      document.documentElement.appendChild(downloadBtn);" +
                    "      added = true;" +
                    "      console.log('Atlas: Button added to documentElement');" +
                    "    }" +
                    "    " +
                    "    if (!added) {" +
                    "      return 'Failed to add button - no suitable parent element';" +
                    "    }" +
                    "    " +
                    "    // Setup video monitoring if video exists\n" +
                    "    var setupVideoMonitoring = function() {" +
                    "      var video = document.querySelector('video');" +
                    "      if (video) {" +
                    "        console.log('Atlas: Setting up video monitoring');" +
                    "        " +
                    "        // Show/hide based on video state\n" +
                    "        var updateButtonVisibility = function() {" +
                    "          var btn = document.getElementById('atlas-download-btn');" +
                    "          if (btn) {" +
                    "            if (video.paused || video.ended) {" +
                    "              btn.style.opacity = '0.5';" +
                    "              btn.style.transform = 'scale(0.9)';" +
                    "            } else {" +
                    "              btn.style.opacity = '1';" +
                    "              btn.style.transform = 'scale(1)';" +
                    "            }" +
                    "          }" +
                    "        };" +
                    "        " +
                    "        // Add event listeners\n" +
                    "        video.addEventListener('play', updateButtonVisibility);" +
                    "        video.addEventListener('pause', updateButtonVisibility);" +
                    "        video.addEventListener('ended', updateButtonVisibility);" +
                    "        video.addEventListener('loadeddata', updateButtonVisibility);" +
                    "        " +
                    "        // Initial check\n" +
                    "        updateButtonVisibility();" +
                    "      }" +
                    "    };" +
                    "    " +
                    "    // Setup monitoring immediately and also after delay\n" +
                    "    setupVideoMonitoring();" +
                    "    setTimeout(setupVideoMonitoring, 2000);" +
                    "    " +
                    "    // Make button globally accessible for debugging\n" +
                    "    window.atlasDownloadButton = downloadBtn;" +
                    "    " +
                    "    return 'Download button created successfully at position: ' + downloadBtn.style.top + ', ' + downloadBtn.style.right;" +
                    "  } catch(e) { " +
                    "    console.error('Atlas: Error in download button script: ' + e);" +
                    "    return 'Error: ' + e.toString(); " +
                    "  }" +
                    "})()";

            // The result is the script's returned text, which tells creation, not-ready and error
            // apart.
            backgroundWebView.evaluateJavascript(downloadScript, result -> {
                Log.d(TAG, "Download button injection result: " + result);

                // If injection failed, try again after a delay
                if (result != null && result.contains("Error")) {
                    // The retry is posted on keepAliveHandler, so clearing that handler also drops
                    // a pending retry.
                    keepAliveHandler.postDelayed(() -> {
                        Log.d(TAG, "Retrying download button injection due to error");
                        injectDownloadButtonScript();
                    }, 2000);
                }
            });
        }
    }

    /**
     * Injects the playback script to ensure music keeps playing in the background.
     */
    private void injectPlaybackScript() {
        // The first call on each page load overrides the visibility properties and drops later
        // visibilitychange listeners. Every call then plays paused videos that are not manually
        // paused or ended, unmutes them, and installs an onpause handler that resumes them.
        // Several loops call this repeatedly: the window flag limits the overrides to once per
        // page, and assigning onpause replaces the old handler instead of adding one.
        if (backgroundWebView != null) {
            String playbackScript = "(function() {" +
                    "  try {" +
                    "    if (!window.visibilityMocked) {" +
                    "        Object.defineProperty(document, 'visibilityState', {" +
                    "            get: function() { return 'visible'; }," +
                    "            configurable: true" +
                    "        });" +
                    "        Object.defineProperty(document, 'hidden', {" +
                    "            get: function() { return false; }," +
                    "            configurable: true" +
                    "        });" +
                    "        document.addEventListener = (function(orig) {" +
                    "            return function(type, listener, useCapture) {" +
                    "                if (type === 'visibilitychange' || type === 'webkitvisibilitychange') return;" +
                    "                return orig.apply(this, arguments);" +
                    "            };" +
                    "        })(document.addEventListener);" +
                    "        " +
                    "        // Fix for 'supportsGaplessAudio is not a function' TypeError\n" +
                    "        if (window.yt && window.yt.player && window.yt.player.Application) {\n" +
                    "            var origGet = window.yt.player.Application.prototype.getPlayerApi;\n" +
                    "            if (origGet) {\n" +
                    "                window.yt.player.Application.prototype.getPlayerApi = function() {\n" +
                    "                    var api = origGet.apply(this, arguments);\n" +
                    "                    if (api && !api.supportsGaplessAudio) {\n" +
                    "                        api.supportsGaplessAudio = function() { return true; };\n" +
                    "                    }\n" +
                    "                    return api;\n" +
                    "                };\n" +
                    "            }\n" +
                    "        }\n" +
                    "        \n" +
                    "        window.visibilityMocked = true;" +
                    "    }" +
                    "    var videos = document.getElementsByTagName('video');" +
                    "    for(var i=0; i < videos.length; i++) {" +
                    "      var v = videos[i];" +
                    "      if (v.paused && v.dataset.manualPause !== 'true' && !v.ended) {" +
                    "        v.play();" +
                    "      }" +
                    "      v.muted = false;" +
                    "      v.volume = 1.0;" +
                    "      " +
                    "      // Ensure gapless audio support is mocked on the video element's player API too\n" +
                    "      if (v.playerApi && !v.playerApi.supportsGaplessAudio) {\n" +
                    "          v.playerApi.supportsGaplessAudio = function() { return true; };\n" +
                    "      }\n" +
                    "      " +
                    "      v.onpause = function() {" +
                    "        if (this.dataset.manualPause !== 'true' && !this.ended) {" +
                    "          this.play();" +
                    "        }" +
                    "      };" + // Force resume on pause
                    "    }" +
                    "    return 'played';" +
                    "  } catch(e) { return e.toString(); }" +
                    "})()";
            // The script's result is not read; a failure shows only in the page console.
            backgroundWebView.evaluateJavascript(playbackScript, null);
            Log.d(TAG, "Injected playback script to keep YouTube audio playing");
        }
    }

    /**
     * Injects script to optimize YouTube buffering for background playback.
     */
    private void injectBufferingOptimizationScript() {
        // Sets autoplay and full preload on each video. When nothing is buffered, it raises the
        // rate to 1.25 for 500 ms. It also adds listeners that ask the player for 'small' quality
        // on waiting and unmute on playing. Without a player element or a video it returns early
        // and changes nothing.
        if (backgroundWebView != null) {
            String bufferingScript = "(function() {" +
                    "  try {" +
                    "    // Function to optimize YouTube buffering\n" +
                    "    function optimizeYouTubeBuffering() {" +
                    "      // Target the YouTube HTML5 player if it exists\n" +
                    "      var ytPlayer = document.querySelector('.html5-video-player');" +
                    "      if (!ytPlayer) return 'No YouTube player found';" +
                    "      " +
                    "      // Get all video elements\n" +
                    "      var videos = document.getElementsByTagName('video');" +
                    "      if (videos.length === 0) return 'No video elements found';" +
                    "      " +
                    "      // Apply optimization to all video elements\n" +
                    "      for (var i = 0; i < videos.length; i++) {" +
                    "        var video = videos[i];" +
                    "        " +
                    "        // Set higher buffer sizes\n" +
                    "        if (video.buffered && video.buffered.length === 0) {" +
                    "          // Try to increase buffer size by setting playback rate temporarily\n" +
                    "          var originalRate = video.playbackRate;" +
                    "          video.playbackRate = 1.25;  // Slightly faster to buffer more\n" +
                    "          setTimeout(function() {" +
                    "            video.playbackRate = originalRate;  // Restore original rate\n" +
                    "          }, 500);" +
                    "        }" +
                    "        " +
                    "        // Ensure autoplay is enabled\n" +
                    "        video.autoplay = true;" +
                    "        " +
                    "        // Set preload attribute to auto\n" +
                    "        video.preload = 'auto';" +
                    "        " +
                    "        // Disable background throttling (if possible)\n" +
                    "        video.setAttribute('disablePictureInPicture', '');" +
                    "        video.setAttribute('disableRemotePlayback', '');" +
                    "      }" +
                    "      " +
                    "      // Add event listeners to handle buffering\n" +
                    "      for (var i = 0; i < videos.length; i++) {" +
                    "        var video = videos[i];" +
                    "        " +
                    "        // Handle buffering events\n" +
                    "        video.addEventListener('waiting', function() {" +
                    "          // When buffering, reduce quality temporarily to get through it\n" +
                    "          var ytPlayer = document.querySelector('.html5-video-player');" +
                    "          if (ytPlayer && typeof ytPlayer.setPlaybackQuality === 'function') {" +
                    "            ytPlayer.setPlaybackQuality('small');" +
                    "          }" +
                    "        });" +
                    "        " +
                    "        video.addEventListener('playing', function() {" +
                    "          // When playing resumes, play sound\n" +
                    "          this.muted = false;" +
                    "          this.volume = 1.0;" +
                    "        });" +
                    "      }" +
                    "      " +
                    "      return 'Buffering optimization applied';" +
                    "    }" +
                    "    " +
                    "    return optimizeYouTubeBuffering();" +
                    "  } catch(e) {" +
                    "    return 'Error: ' + e.toString();" +
                    "  }" +
                    "})()";
            // The result is not read.
            backgroundWebView.evaluateJavascript(bufferingScript, null);
            Log.d(TAG, "Injected buffering optimization script");
        }
    }

    /**
     * Injects script to set optimal quality for audio-only playback.
     */
    private void injectQualityControlScript() {
        // When the page's player API exists, each player's quality range is limited to 'small'.
        // Otherwise each video element is shrunk to 100 px and moved off-screen. The API branch
        // returns before the fallback is tried.
        if (backgroundWebView != null) {
            String qualityScript = "(function() {" +
                    "  try {" +
                    "    // Function to set optimal YouTube quality for background audio\n" +
                    "    function setOptimalQuality() {" +
                    "      // Look for YouTube's API\n" +
                    "      if (typeof yt !== 'undefined' && yt.player && yt.player.getPlayerByElement) {" +
                    "        // Find players\n" +
                    "        var players = document.querySelectorAll('.html5-video-player');" +
                    "        for (var i = 0; i < players.length; i++) {" +
                    "          var player = yt.player.getPlayerByElement(players[i]);" +
                    "          if (player && typeof player.setPlaybackQualityRange === 'function') {" +
                    "            // Set to a lower quality for audio-only playback\n" +
                    "            player.setPlaybackQualityRange('small', 'small');" +
                    "          }" +
                    "        }" +
                    "        return 'Quality settings applied to ' + players.length + ' players';" +
                    "      }" +
                    "      " +
                    "      // Alternative method for mobile YouTube\n" +
                    "      var videos = document.getElementsByTagName('video');" +
                    "      if (videos.length > 0) {" +
                    "        // Force low resolution by setting video element size small\n" +
                    "        for (var i = 0; i < videos.length; i++) {" +
                    "          videos[i].style.width = '100px';" +
                    "          videos[i].style.height = '100px';" +
                    "          videos[i].style.position = 'fixed';" +
                    "          videos[i].style.top = '-1000px';" +
                    "          videos[i].style.left = '-1000px';" +
                    "        }" +
                    "        return 'Applied alternative quality control to ' + videos.length + ' videos';" +
                    "      }" +
                    "      " +
                    "      return 'No YouTube player found';" +
                    "    }" +
                    "    " +
                    "    return setOptimalQuality();" +
                    "  } catch(e) {" +
                    "    return 'Error: ' + e.toString();" +
                    "  }" +
                    "})()";
            // The result is not read.
            backgroundWebView.evaluateJavascript(qualityScript, null);
            Log.d(TAG, "Injected quality control script");
        }
    }

    /**
     * Injects script to handle preload optimization for background playback.
     */
    private void injectPreloadOptimizationScript() {
        // Records each preload link in a window map, and briefly loads generate_204 links through
        // a hidden image that is removed after 1 s. It also wraps console.warn once per page so
        // that unused-preload warnings are dropped.
        if (backgroundWebView != null) {
            String preloadScript = "(function() {" +
                    "  try {" +
                    "    // Function to handle YouTube preload resources\n" +
                    "    function optimizePreloads() {" +
                    "      // Find all preload links\n" +
                    "      var preloads = document.querySelectorAll('link[rel=preload]');" +
                    "      if (preloads.length === 0) return 'No preload links found';" +
                    "      " +
                    "      // Map to store preload URLs for later use\n" +
                    "      if (!window.ytPreloadMap) {" +
                    "        window.ytPreloadMap = {};" +
                    "      }" +
                    "      " +
                    "      // Process each preload link\n" +
                    "      for (var i = 0; i < preloads.length; i++) {" +
                    "        var link = preloads[i];" +
                    "        var url = link.href;" +
                    "        " +
                    "        // Save URL to our map\n" +
                    "        window.ytPreloadMap[url] = true;" +
                    "        " +
                    "        // If it's a generate_204 URL (used for network testing)\n" +
                    "        if (url.indexOf('generate_204') > -1) {" +
                    "          // Create an image to actually use the preload\n" +
                    "          var img = new Image();" +
                    "          img.src = url;" +
                    "          img.style.display = 'none';" +
                    "          document.body.appendChild(img);" +
                    "          " +
                    "          // Remove after a short delay\n" +
                    "          setTimeout(function() {" +
                    "            if (img.parentNode) {" +
                    "              img.parentNode.removeChild(img);" +
                    "            }" +
                    "          }, 1000);" +
                    "        }" +
                    "      }" +
                    "      " +
                    "      // Override the console warning for preload resources\n" +
                    "      if (!window.originalConsoleWarn && console && console.warn) {" +
                    "        window.originalConsoleWarn = console.warn;" +
                    "        console.warn = function() {" +
                    "          // Filter out preload warnings\n" +
                    "          if (arguments.length > 0 && typeof arguments[0] === 'string' && " +
                    "              arguments[0].indexOf('preloaded using link preload but not used') > -1) {" +
                    "            // Suppress these warnings\n" +
                    "            return;" +
                    "          }" +
                    "          // Pass through other warnings\n" +
                    "          window.originalConsoleWarn.apply(console, arguments);" +
                    "        };" +
                    "      }" +
                    "      " +
                    "      return 'Preload optimization applied to ' + preloads.length + ' links';" +
                    "    }" +
                    "    " +
                    "    return optimizePreloads();" +
                    "  } catch(e) {" +
                    "    return 'Error: ' + e.toString();" +
                    "  }" +
                    "})()";
            // The result is not read.
            backgroundWebView.evaluateJavascript(preloadScript, null);
            Log.d(TAG, "Injected preload optimization script");
        }
    }

    /**
     * Injects script to monitor video state and update download button visibility
     */
    private void injectVideoStateMonitor() {
        // Hides the download button when the video is paused, ended or has zero length, and shows
        // it while playing. When no button exists and a video with known length is playing, the
        // script returns "recreate_button" so the callback can inject the button again.
        if (backgroundWebView != null) {
            String monitorScript = "(function() {" +
                    "  try {" +
                    "    var video = document.querySelector('video');" +
                    "    var downloadBtn = document.getElementById('atlas-download-btn');" +
                    "    " +
                    "    if (!video) return 'No video found';" +
                    "    " +
                    "    // Check video state and update button accordingly\n" +
                    "    if (downloadBtn) {" +
                    "      if (video.paused || video.ended || video.duration === 0) {" +
                    "        // Hide button when video is paused/ended/not loaded\n" +
                    "        downloadBtn.style.display = 'none';" +
                    "        return 'Button hidden - video not playing';" +
                    "      } else {" +
                    "        // Show button when video is playing\n" +
                    "        downloadBtn.style.display = 'block';" +
                    "        downloadBtn.style.opacity = '1';" +
                    "        return 'Button shown - video playing';" +
                    "      }" +
                    "    } else if (!video.paused && !video.ended && video.duration > 0) {" +
                    "      // If no button exists but video is playing, create it\n" +
                    "      return 'recreate_button';" +
                    "    }" +
                    "    " +
                    "    return 'Video state: paused=' + video.paused + ', ended=' + video.ended + ', duration=' + video.duration;" +
                    "  } catch(e) { return 'Error: ' + e.toString(); }" +
                    "})()";

            backgroundWebView.evaluateJavascript(monitorScript, result -> {
                // Any result containing this marker rebuilds the button through the same injection
                // that startKeepAlive uses.
                if (result != null && result.contains("recreate_button")) {
                    injectDownloadButtonScript();
                }
                Log.d(TAG, "Video state monitor result: " + result);
            });
        }
    }

    /**
     * Starts a handler that periodically ensures YouTube playback continues in background.
     */
    private void startKeepAlive() {
        // Called when playback starts or resumes. It also restarts the sync and ad-block loops,
        // and takes the wake lock that the ad-block loop released on pause.
        Log.d(TAG, "Starting keep-alive mechanism for YouTube playback");
        // Taken again because the ad-block loop releases the lock when it finds playback paused.
        if (!wakeLock.isHeld()) wakeLock.acquire();

        // Clears everything on keepAliveHandler, including an older keep-alive chain, the ad-block
        // chain, delayed injections, scrape retries and button retries. Exactly one keep-alive
        // chain and one ad-block chain remain after this method.
        keepAliveHandler.removeCallbacksAndMessages(null);

        // First injection
        injectDownloadButtonScript();

        // The first tick comes after 20 s. Each tick renews the foreground notification, requests
        // audio focus, and re-runs the playback, state-monitor and preload scripts. The chain ends
        // when a tick finds playback paused or the WebView path inactive.
        keepAliveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying && isYouTubePlayback) {
                    Log.d(TAG, "Keep-alive tick for YouTube playback");
                    startForeground(NOTIFICATION_ID, createNotification());
                    requestAudioFocus();

                    // Inject scripts to maintain playback & button
                    injectPlaybackScript();
                    injectVideoStateMonitor();

                    // Other optimizations less frequently (every other keep-alive)
                    if (System.currentTimeMillis() / KEEP_ALIVE_INTERVAL % 2 == 0) {
                        // Runs only in even 20 s wall-clock windows. A tick at 45000 ms gives
                        // 45000 / 20000 = 2, which is even, so these scripts run; a tick at 65000
                        // ms gives 3, which is odd, so they are skipped.
                        injectBufferingOptimizationScript();
                        injectQualityControlScript();
                    }
                    // The preload script runs on every tick.
                    injectPreloadOptimizationScript();

                    // The chain reposts itself only from a tick that passed the check above.
                    keepAliveHandler.postDelayed(this, KEEP_ALIVE_INTERVAL);
                }
            }
        }, KEEP_ALIVE_INTERVAL);

        // Restarts the sync loop, since the pause ended it. Removing the runnable first keeps the
        // chain single.
        positionSyncHandler.removeCallbacks(positionSyncRunnable);
        positionSyncHandler.postDelayed(positionSyncRunnable, POSITION_SYNC_INTERVAL);
        // The handler clear above also cancelled the ad-block chain, so it is restarted here.
        startAdBlockLoop();
    }

    /**
     * Removes every callback and message on keepAliveHandler, but not the sync loop or the
     * rapid-injection chains, which run on other handlers.
     */
    private void stopKeepAlive() {
        Log.d(TAG, "Stopping keep-alive mechanism");
        keepAliveHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so callers stop receiving this service while it tears down.
        instance = null; // Clear singleton instance
        Log.d(TAG, "onDestroy called");

        releaseMediaPlayer();
        abandonAudioFocus();
        stopKeepAlive();

        // Guarded because onCreate assigns this handler only partway through.
        if (positionSyncHandler != null) {
            positionSyncHandler.removeCallbacksAndMessages(null);
        }

        // The view is blanked before destroy so its media stops. The flag is reset so that nothing
        // later takes this destroyed view as usable.
        if (backgroundWebView != null) {
            backgroundWebView.loadUrl("about:blank");
            backgroundWebView.destroy();
            backgroundWebView = null;
            isBackgroundWebViewInitialized = false;
            Log.d(TAG, "Background WebView destroyed");
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "Wake lock released");
        }

        // Ends the session, so system media controls no longer show this playback.
        mediaSession.release();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task from recents stops the service, and onDestroy then tears down
        // the playback.
        stopSelf();
    }

    private boolean isYouTubeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        // Check for YouTube Music and regular YouTube URLs
        return url.contains("music.youtube.com") ||
                url.contains("youtube.com/music") ||
                url.contains("m.youtube.com/watch") ||
                url.contains("youtube.com/watch") ||
                (url.contains("youtube") && url.contains("watch")) ||
                (url.contains("youtu.be") && !url.contains("channel"));
    }
}
