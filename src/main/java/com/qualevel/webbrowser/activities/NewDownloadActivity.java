/*
 * Reads the blob with a script in a page whose base URL is the blob's origin. The bytes come back
 * through the BlobReader JavaScript bridge as a data URL, which onBlobRead decodes and writes to
 * the public Downloads directory. Both the success and the failure paths of the script end in one
 * of the two bridge methods. Those methods run off the UI thread, so they post their status text
 * through showStatus.
 */
package com.qualevel.webbrowser.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevel.webbrowser.R;
import com.qualevel.webbrowser.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the blob: URL given as the intent's data. A blob can be read only by a document of its
 * origin, so an empty document of that origin reads it in a WebView and hands it to
 * onBlobRead as a data URL.
 */
public class NewDownloadActivity extends AppCompatActivity {

    /**
     * Written only through showStatus, because the bridge methods are not called on the UI thread.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_download);
        status = findViewById(R.id.status);

        String blobUrl = getIntent().getDataString();
        Uri origin = Uri.parse(blobUrl.substring("blob:".length()));
        // JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal.
        String readScript = "fetch(" + JSONObject.quote(blobUrl) + ").then(function(r){return r.blob();})" +
                ".then(function(b){var f=new FileReader();" +
                "f.onload=function(){BlobReader.onBlobRead(f.result);};" +
                "f.onerror=function(){BlobReader.onBlobFailed(String(f.error));};" +
                "f.readAsDataURL(b);})" +
                ".catch(function(e){BlobReader.onBlobFailed(String(e));});";

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The activity itself is the bridge object, and the page can reach only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(this, "BlobReader");
        webView.loadDataWithBaseURL(origin.getScheme() + "://" + origin.getAuthority() + "/",
                "<script>" + readScript + "</script>", "text/html", "utf-8", null);
    }

    /** Writes the blob, a data:<type>;base64,<bytes> URL, as download_<millis>.<extension>. */
    @JavascriptInterface
    public void onBlobRead(String dataUrl) {
        try {
            int comma = dataUrl.indexOf(',');
            // In data:image/png;base64,..., the text between data: and the comma is
            // image/png;base64, and its first ;-separated part, image/png, is the type.
            String mimeType = dataUrl.substring("data:".length(), comma).split(";")[0];
            // An unknown type gives null here and falls back to the bin extension.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The millisecond timestamp keeps one download from overwriting another unless both
            // land in the same millisecond.
            File file = new File(FileUtils.getDownloadDirectory(),
                    "download_" + System.currentTimeMillis() + "." + (ext == null || ext.isEmpty() ? "bin" : ext));
            // Creates the Downloads directory if it is missing. The result is not checked, so a
            // failure only shows up when the stream opens.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The whole blob is decoded into memory in one call before it is written.
                out.write(Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT));
            }
            showStatus(getString(R.string.download_complete) + " " + file.getName());
        } catch (Exception e) {
            // Every failure is reported the same way, including input with no comma, where indexOf
            // gives -1 and substring throws.
            onBlobFailed(e.toString());
        }
    }

    @JavascriptInterface
    public void onBlobFailed(String reason) {
        showStatus(getString(R.string.download_failed) + ": " + reason);
    }

    private void showStatus(String text) {
        runOnUiThread(() -> status.setText(text));
    }
}
