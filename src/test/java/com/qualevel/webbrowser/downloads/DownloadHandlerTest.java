/*
 * Tests DownloadHandler through the download listener that MainActivity registers on its WebView.
 * It checks which downloads go to the DownloadManager, wait on a confirm dialog, show a storage
 * dialog, ask for access, open NewDownloadActivity or are copied directly, and how the saved name
 * is formed. Each test calls the listener and idles the main looper so that posted work runs. It
 * then inspects the shadow DownloadManager's requests, the latest dialog and the latest toast.
 * setUp fakes a mounted sdcard, and tests change the mount state or the all-files-access app-op to
 * reach other paths.
 */
package com.qualevel.webbrowser.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qualevel.webbrowser.R;
import com.qualevel.webbrowser.activities.MainActivity;
import com.qualevel.webbrowser.activities.NewDownloadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

    private MainActivity activity;
    private DownloadListener listener;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        // A fake external directory marked as mounted is the normal case; the storage test
        // overrides the state later.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The listener that onCreate registered is the entry point for every download here.
        listener = shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void download(String url, String contentDisposition, String mimeType) {
        // Content length is fixed at 1234, which is why that number appears in the confirm text.
        listener.onDownloadStart(url, "agent", contentDisposition, mimeType, 1234);
        // Dialogs and toasts are posted, so the looper is idled before anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastTitle() {
        // The newest request has the last index, and its title carries the chosen file name.
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getTitle().toString();
    }

    /** Answers Yes where a confirm dialog asks, and gives the saved name. */
    private String savedName(String url, String contentDisposition, String mimeType) {
        int before = downloads.getRequestCount();
        download(url, contentDisposition, mimeType);
        // In these cases only a download with a Content-Disposition header brings up a confirm
        // dialog, so Yes is pressed only then.
        if (contentDisposition != null) answer(DialogInterface.BUTTON_POSITIVE);
        // Exactly one new request shows that the download was enqueued, not dropped or sent
        // elsewhere.
        assertEquals(before + 1, downloads.getRequestCount());
        return lastTitle();
    }

    private void awaitToast(String text) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, for about 5 seconds, because the toast can come from
        // another thread after the call returns.
        for (int i = 0; i < 50 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutDispositionIsEnqueuedAndReportedWhenComplete() throws Exception {
        download("https://example.com/files/report.pdf", null, "application/pdf");

        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // Files land in an AtlasBrowser folder inside the public Download directory.
        assertTrue(request.getDestination().getPath().endsWith("/Download/AtlasBrowser/report.pdf"));
        assertEquals("Starting download report.pdf", ShadowToast.getTextOfLatestToast());

        // The completion toast is expected only after the request reports success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        awaitToast("Download complete");
    }

    @Test
    public void downloadWithDispositionWaitsForConfirmation() {
        download("https://example.com/get", "attachment; filename=\"Annual Report.pdf\"", "application/pdf");
        // The space in the header's name becomes an underscore, and the dialog shows the
        // listener's length.
        assertEquals("Download Annual_Report.pdf (1234 bytes)?", dialogMessage());
        assertEquals(0, downloads.getRequestCount());
        // Pressing No leaves the queue empty.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, downloads.getRequestCount());

        // The same download again, this time accepted.
        download("https://example.com/get", "attachment; filename=\"Annual Report.pdf\"", "application/pdf");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Annual_Report.pdf", lastTitle());
    }

    @Test
    public void storageThatIsNotMountedShowsItsDialog() {
        // Unmounted and shared storage each show their own message, and neither one enqueues.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download("https://example.com/a.pdf", null, "application/pdf");
        assertEquals(activity.getString(R.string.download_no_sdcard_dlg_msg), dialogMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        download("https://example.com/a.pdf", null, "application/pdf");
        assertEquals(activity.getString(R.string.download_sdcard_busy_dlg_msg), dialogMessage());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void withoutAccessPermissionIsAskedAndTheDownloadRunsOnceGranted() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // MODE_ERRORED for the all-files-access app-op makes access count as missing, so
        // MainActivity asks for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        download("https://example.com/files/report.pdf", null, "application/pdf");
        assertEquals(0, downloads.getRequestCount());
        // On this SDK level the request opens the settings screen rather than the runtime prompt.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals("package:com.qualevel.webbrowser", asked.getDataString());

        // Access is granted before the result arrives. The result code is CANCELED, yet the
        // download still runs, because only the access check decides.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.getRequestCount());
        assertEquals("report.pdf", lastTitle());
        // Lets delayed main-looper tasks finish before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void refusedAccessDropsTheDownload() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        download("https://example.com/files/report.pdf", null, "application/pdf");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result arrives while access is still refused, so the kept download is dropped and
        // nothing is enqueued.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void blobUrlOpensTheDownloaderScreen() {
        // A blob: URL is never enqueued; instead it opens NewDownloadActivity with the URL as its
        // data.
        download("blob:https://example.com/5f1c", null, "image/png");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDownloadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("blob:https://example.com/5f1c", started.getDataString());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void otherSchemesAreConfirmedThenCopiedOnAThread() throws Exception {
        // A file: URI is confirmed and then copied directly instead of going through the
        // DownloadManager, as the last assertion checks.
        File source = File.createTempFile("source", ".txt");
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The destination directory is created before the copy.
        dir.mkdirs();

        download(source.toURI().toString(), null, "text/plain");
        assertEquals("Download " + source.getName() + " (1234 bytes)?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        awaitToast("Download complete " + source.getName());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, source.getName()).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void namingRules() {
        // the header's name, cleaned
        assertEquals("my_file__1_.mp4",
                savedName("https://example.com/x", "attachment; filename=\"my file (1).mp4\"", "video/mp4"));
        // The part after an unquoted name is cut, so a.pdf?x=1 is saved as a.pdf.
        assertEquals("a.pdf", savedName("https://example.com/x", "attachment; filename=a.pdf?x=1", null));
        // the URL's last path segment, extension from the MIME type
        assertEquals("report.pdf", savedName("https://example.com/files/report", null, "application/pdf"));
        // no name at all: a generated one
        assertTrue(savedName("https://example.com/", null, "application/pdf").matches("download_\\d+\\.pdf"));
        // extension from the header's name where the chosen name has none
        assertEquals("get.zip", savedName("https://example.com/get",
                "attachment; filename*=UTF-8''na%C3%AFve.zip", null));
        // video extension found in the URL where the MIME type has none
        assertEquals("stream.mkv", savedName("https://example.com/stream?src=a.mkv", null, "video/x-unknown"));
        // octet-stream and unknown types end in bin
        assertEquals("data.bin", savedName("https://example.com/data", null, "application/octet-stream"));
        // Google Drive trusts the decoded UTF-8 name
        assertEquals("na_ve.txt", savedName("https://drive.google.com/uc?id=1",
                "attachment; filename*=UTF-8''na%C3%AFve.txt", "text/plain"));
        // Box: an .mkv in the header forces that extension
        assertEquals("video.mkv", savedName("https://dl.boxcdn.net/video.mp4",
                "attachment; filename=\"video.mp4\"; note=\"movie.mkv\"", "video/mp4"));
        // Drive with an unknown video type defaults to mp4
        assertEquals("uc.mp4", savedName("https://drive.google.com/uc", null, "video/x-unknown"));
    }

    @Test
    public void encodePathEscapesOnlyBracketsAndBars() {
        // [ becomes %5b, ] becomes %5d and | becomes %7c, with lower-case hex.
        assertEquals("a%5bb%5d%7cc", DownloadHandler.encodePath("a[b]|c"));
        String plain = "/files/a b.txt";
        // assertSame checks that a path with nothing to escape comes back as the same object.
        assertSame(plain, DownloadHandler.encodePath(plain));
    }
}
