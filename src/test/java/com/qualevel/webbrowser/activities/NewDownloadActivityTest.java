/*
 * Calls NewDownloadActivity's bridge methods directly with prepared data URLs and failure reasons,
 * since no script runs in the Robolectric WebView. Each test then reads the status TextView.
 */
package com.qualevel.webbrowser.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.qualevel.webbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewDownloadActivityTest {

    private NewDownloadActivity activity;

    @Before
    public void setUp() {
        // onCreate needs blob: data, because it cuts the prefix and builds the page's base URL
        // from what remains.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("blob:https://example.com/5f1c"));
        activity = Robolectric.buildActivity(NewDownloadActivity.class, intent).setup().get();
    }

    private String status() {
        // The status is posted with runOnUiThread, so the main looper is idled to run that update
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void theBlobsBytesAreSavedUnderANameFromItsType() throws Exception {
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        // NO_WRAP keeps line breaks out of the base64 part.
        activity.onBlobRead("data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));

        String status = status();
        // image/png maps to png, so the file is named download_<millis>.png.
        assertTrue(status, status.matches("Download complete download_\\d+\\.png"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                status.substring("Download complete ".length()));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void failuresAreShown() {
        activity.onBlobFailed("TypeError: Failed to fetch");
        assertEquals("Download failed: TypeError: Failed to fetch", status());

        // Text with no comma makes onBlobRead throw, and that must lead to the same failure
        // message.
        activity.onBlobRead("not a data URL");
        assertTrue(status().startsWith("Download failed: "));
    }
}
