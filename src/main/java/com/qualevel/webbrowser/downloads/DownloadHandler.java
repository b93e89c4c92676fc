/*
 * Turns a download request (URL, user agent, content disposition, MIME type, length) into either a
 * hand-off to another screen or a file in the download directory. onDownloadStart checks that the
 * activity is alive, sends blob URLs to NewDownloadActivity and gates the rest on storage
 * permission, handing the prompt to MainActivity. startDownloadProcess opens non-attachment
 * content when it resolves to this app; otherwise onDownloadStartNoStream builds a cleaned
 * filename with an extension. It then either enqueues http(s) URLs with DownloadManager, polled by
 * registerDownloadReceiver, or streams other schemes on background threads. Results reach the user
 * as toasts, dialogs and media scans.
 */
package com.qualevel.webbrowser.downloads;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualevel.webbrowser.R;
import com.qualevel.webbrowser.activities.MainActivity;
import com.qualevel.webbrowser.activities.NewDownloadActivity;
import com.qualevel.webbrowser.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; every entry point takes the Activity it uses for dialogs, toasts,
 * system services and UI-thread callbacks.
 */
public class DownloadHandler {
    /**
     * Header name under which the cookies stored for the download URL are attached to
     * DownloadManager requests.
     */
    private static final String COOKIE_REQUEST_HEADER = "Cookie";
    /**
     * Request code passed to both the settings screen and the runtime permission request in
     * requestStoragePermission.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1001;
    /**
     * Static, so it is shared by every activity and every call: it is set when a request is handed
     * to MainActivity and cleared by a delayed task five seconds later, and any non-blob download
     * started in between is dropped.
     */
    private static boolean isRequestingPermission = false;

    /**
     * On Android 11 (API 30) and later only all-files access counts; below that both READ and
     * WRITE runtime permissions must be granted, so a device with WRITE alone reports false. The
     * call in onDownloadStart passes an Activity, so Java resolves it to this overload rather than
     * the private Context one.
     */
    public static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ needs MANAGE_EXTERNAL_STORAGE
            return Environment.isExternalStorageManager();
        } else {
            // Older Android needs READ & WRITE
            return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }



    /**
     * Steps run in a fixed order: liveness guard, blob hand-off, permission check, then
     * startDownloadProcess. When permission is missing, all five original arguments are passed on
     * to MainActivity.requestStoragePermission.
     */
    public static void onDownloadStart(final Activity activity, String url, final String userAgent,
                                       final String contentDisposition, final String mimeType,
                                       final String contentLength) {
        // A finishing or destroyed activity cannot show dialogs or start activities reliably, so
        // the request is dropped without any feedback.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // Check if this is a blob URL - special handling for blob URLs
        final boolean isBlobUrl = url != null && url.startsWith("blob:");

        // Blob URLs are handed straight to NewDownloadActivity
        if (isBlobUrl) {
            // Blob URLs refer to data held by the page, so no storage permission is checked for
            // them; NewDownloadActivity receives the URL as the intent data and does the work.
            Log.d("DownloadHandler", "Handling blob URL directly: " + url);
            
            // For blob URLs, we launch the custom downloader with the URL directly
            Intent launchIntent = new Intent(activity, NewDownloadActivity.class);
            launchIntent.setData(Uri.parse(url));
            activity.startActivity(launchIntent);
            // Returning here means this method never passes a blob URL on to startDownloadProcess.
            return;
        }

        // Check if we have permission
        boolean hasPermission = hasStoragePermission(activity);
        Log.d("DownloadHandler", "Storage permission status: " + hasPermission);
        
        if (hasPermission) {
            // Permission already granted, proceed with download
            Log.d("DownloadHandler", "Storage permission already granted, starting download");
            // With permission granted, the request continues synchronously on the calling thread.
            startDownloadProcess(activity, url, userAgent, contentDisposition, mimeType, contentLength);
        } else {
            // Request permission
            if (activity instanceof MainActivity) {
                // Only MainActivity can carry out the permission request; any other activity just
                // gets a toast and the download is not started.
                MainActivity mainActivity = (MainActivity) activity;
                
                // Check if we're already requesting permission
                if (isRequestingPermission) {
                    // A second request inside the five-second window is dropped silently, not
                    // queued; the user has to start that download again.
                    Log.d("DownloadHandler", "Already requesting permission, skipping additional request");
                    return;
                }
                
                // The flag is set before delegating, so a re-entrant call made while MainActivity
                // is prompting is caught by the check above.
                isRequestingPermission = true;
                Log.d("DownloadHandler", "Requesting storage permission");
                // The new Handler() below binds to the calling thread's Looper, so this path needs
                // a thread that has one, such as the UI thread. The reset fires five seconds later
                // whether or not the user has answered the prompt.
                mainActivity.requestStoragePermission(url, userAgent, contentDisposition, mimeType, contentLength);
                
                // Reset the flag after a delay to prevent multiple permission requests
                new Handler().postDelayed(() -> isRequestingPermission = false, 5000);
            } else {
                // If we can't request permission properly, show an explanation
                Toast.makeText(activity, "Storage permission required for downloading files", Toast.LENGTH_SHORT).show();
            }
        }
    }
    

    
    /**
     * Start the download process after permission has been granted
     */
    private static void startDownloadProcess(Activity activity, String url, String userAgent,
                                           String contentDisposition, String mimeType,
                                           String contentLength) {
                                           
        // If content disposition is not attachment, try to open with other apps
        if (contentDisposition == null ||
                !contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {
            // regionMatches with ignoreCase compares the first ten characters with "attachment",
            // so "Attachment; filename=a.zip" skips this block, while "inline" or a null header
            // enters it.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // An ACTION_VIEW intent for the URL and MIME type, with component and selector
            // cleared, is resolved to find which activity would open it by default.
            viewIntent.setDataAndType(Uri.parse(url), mimeType);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            viewIntent.setComponent(null);
            viewIntent.setSelector(null);
            ResolveInfo info = activity.getPackageManager().resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // The intent is started only when the default handler is in this app's own package or
            // is MainActivity. If another package is the default, including the system resolver
            // when there are several candidates, nothing is opened and the file is downloaded
            // instead.
            if (info != null && (activity.getPackageName().equals(info.activityInfo.packageName) || MainActivity.class.getName().equals(info.activityInfo.name))) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK was added above, so the view starts in a new task; if
                    // the activity cannot be found after all, the exception is swallowed and the
                    // download fallback runs.
                    activity.startActivity(viewIntent);
                    return;
                } catch (ActivityNotFoundException e) {
                    // ignored
                }
            }
        }

        // Fall back to standard downloader
        onDownloadStartNoStream(activity, url, userAgent, contentDisposition, mimeType, contentLength);
    }



    /**
     * Percent-encodes only '[', ']' and '|' with lowercase hex of the char code, leaving
     * everything else untouched, including spaces and existing escapes. For example "a[1]|b"
     * becomes "a%5b1%5d%7cb". A null path throws a NullPointerException from toCharArray.
     */
    public static String encodePath(String path) {
        char[] chars = path.toCharArray();

        // The first pass only looks for any of the three characters, so a path without them is
        // returned as the same String instance and no copy is built.
        boolean needToChange = false;
        for (char c : chars) {
            switch (c) {
                case '[':
                case ']':
                case '|':
                    needToChange = true;
                    break;
            }
        }
        if (!needToChange) {
            return path;
        }

        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            switch (c) {
                case '[':
                case ']':
                case '|':
                    // Integer.toHexString adds no padding; all three characters are above 0x0F, so
                    // each still yields exactly two hex digits.
                    sb.append('%').append(Integer.toHexString(c));
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds the filename and destination, then starts the transfer. There are three outcomes:
     * DownloadManager for http(s), a dialog or NewDownloadActivity for blob URLs, and a background
     * URLConnection copy for other schemes. An IllegalArgumentException anywhere in the main try
     * falls through to the custom downloader at the end, while any other exception only shows
     * invalid_url.
     */
    private static void onDownloadStartNoStream(final Activity activity, String url, String userAgent,
                                                String contentDisposition, final String mimeType,
                                                final String contentLength) {

        // Check if this is a blob URL - special handling needed
        boolean isBlobUrl = url != null && url.startsWith("blob:");
        // Declared outside the try so that the fallback after the catch blocks can reuse whatever
        // name was computed before an exception; it may still be null if the failure came first.
        String filename = null;
        
        try {
            // uri is reused later as the DownloadManager request target and as the source of the
            // description host.
            Uri uri = Uri.parse(url);
            filename = uri.getLastPathSegment();
            
            // Log download info for debugging
            Log.d("DownloadHandler", "Download URL: " + url);
            Log.d("DownloadHandler", "Content disposition: " + contentDisposition);
            Log.d("DownloadHandler", "MIME type: " + mimeType);
            Log.d("DownloadHandler", "Last path segment: " + filename);
            
            // Only the MEDIA_MOUNTED state goes on to download; every other state lands in the
            // dialog branch at the end of this if.
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                // Prefer the header filename, otherwise keep the path segment or generate one
                String headerFilename = contentDisposition != null
                        ? Tools.getFileNameFromHeader(contentDisposition) : null;
                // Order of preference: a non-null result from Tools.getFileNameFromHeader, then
                // the URL's last path segment, then "download_" plus System.currentTimeMillis(),
                // for example "download_123456".
                if (headerFilename != null) {
                    filename = headerFilename;
                } else if (filename == null || filename.isEmpty()) {
                    filename = "download_" + System.currentTimeMillis();
                }
                // After cleanFileName the name is never null or empty, which the later
                // filename.contains(".") calls depend on.
                filename = cleanFileName(filename);

                // Check if this is a cloud service
                boolean isGoogleDrive = url != null && (url.contains("drive.google.com") || 
                                                      url.contains("docs.google.com") ||
                                                      url.contains("googleusercontent.com"));
                
                // These host flags are plain substring tests on the whole URL string, not checks
                // of the parsed host.
                boolean isBoxDownload = url != null && (url.contains("boxcdn.net") || 
                                                     url.contains("box.com"));

                // isImggenAi only affects the blob-URL branches further down.
                boolean isImggenAi = url != null && url.contains("imggen.ai");
                
                Log.d("DownloadHandler", "Is Google Drive: " + isGoogleDrive);
                Log.d("DownloadHandler", "Is Box download: " + isBoxDownload);
                Log.d("DownloadHandler", "Is Blob URL: " + isBlobUrl);
                
                // Try to get filename from content disposition
                String dispositionFilename = null;
                // Both values are filled from the header here and read later: headerExt starts the
                // extension search, and dispositionFilename can rename blob downloads.
                String headerExt = null;
                if (contentDisposition != null) {
                    Log.d("DownloadHandler", "Parsing content disposition: " + contentDisposition);
                    
                    // Special handling for Box.com
                    if (isBoxDownload && contentDisposition.contains("filename=")) {
                        // Splitting on "filename=" keeps the text after its first occurrence, and
                        // only a double-quoted value is extracted. For example 'attachment;
                        // filename="Movie.mkv"' gives "Movie.mkv".
                        String[] parts = contentDisposition.split("filename=");
                        if (parts.length > 1) {
                            String filenamePart = parts[1].trim();
                            // Take the quoted part if present
                            int quoteIndex = filenamePart.indexOf('\"');
                            if (quoteIndex != -1) {
                                dispositionFilename = filenamePart.substring(quoteIndex + 1).trim();
                                int endQuote = dispositionFilename.indexOf('\"');
                                if (endQuote != -1) {
                                    dispositionFilename = dispositionFilename.substring(0, endQuote).trim();
                                }
                            }
                            Log.d("DownloadHandler", "Box filename from disposition: " + dispositionFilename);
                            
                            // Use the Box filename directly when it is an MKV file
                            if (dispositionFilename != null && dispositionFilename.toLowerCase().endsWith(".mkv")) {
                                filename = cleanFileName(dispositionFilename);
                                Log.d("DownloadHandler", "Using Box filename directly: " + filename);
                            }
                        }
                    }
                    
                    // Case-insensitive match on the first "filename" parameter: any run of
                    // characters other than ';', '=' and newline may follow the word, then '=',
                    // optional quotes, and the value up to the next quote. For 'attachment;
                    // filename="report.pdf"', group 1 is "report.pdf".
                    Pattern patternBasic = Pattern.compile("filename[^;=\\n]*=[\\\"]*([^\\\"]*)", Pattern.CASE_INSENSITIVE);
                    Matcher matchBasic = patternBasic.matcher(contentDisposition);
                    
                    if (matchBasic.find()) {
                        dispositionFilename = matchBasic.group(1).trim();
                        Log.d("DownloadHandler", "Filename from disposition: " + dispositionFilename);
                        
                        // Extract extension if present
                        int lastDot = dispositionFilename.lastIndexOf('.');
                        // lastDot > 0 skips names whose only dot is the first character, so
                        // ".profile" yields no extension while "report.pdf" yields "pdf".
                        if (lastDot > 0) {
                            headerExt = dispositionFilename.substring(lastDot + 1).toLowerCase();
                            Log.d("DownloadHandler", "Extension from disposition: " + headerExt);
                        }
                    }
                    
                    // Also check for UTF-8 encoded filename
                    if (contentDisposition.contains("filename*=UTF-8''")) {
                        // The extended UTF-8 form is checked after the plain form and, when it is
                        // present and decodes, overrides both dispositionFilename and headerExt.
                        Pattern patternUtf8 = Pattern.compile("filename\\*=UTF-8''([^;]*)", Pattern.CASE_INSENSITIVE);
                        Matcher matchUtf8 = patternUtf8.matcher(contentDisposition);
                        if (matchUtf8.find()) {
                            String encodedName = matchUtf8.group(1).trim();
                            Log.d("DownloadHandler", "UTF-8 encoded filename: " + encodedName);
                            
                            // Properly decode URL encoded filenames
                            try {
                                // URLDecoder turns %XX escapes into UTF-8 characters and '+' into
                                // a space; for example "my%20file.txt" becomes "my file.txt". A
                                // malformed escape throws, is logged, and the values from the
                                // plain form stay.
                                dispositionFilename = URLDecoder.decode(encodedName, "UTF-8");
                                Log.d("DownloadHandler", "Decoded UTF-8 filename: " + dispositionFilename);
                                
                                // Extract extension if present
                                int lastDot = dispositionFilename.lastIndexOf('.');
                                if (lastDot > 0) {
                                    headerExt = dispositionFilename.substring(lastDot + 1).toLowerCase();
                                    Log.d("DownloadHandler", "Extension from UTF-8 filename: " + headerExt);
                                }
                            } catch (Exception e) {
                                Log.e("DownloadHandler", "Error decoding UTF-8 filename", e);
                            }
                        }
                    }
                    
                    // For special services like Box, we trust the filename directly
                    if (dispositionFilename != null && !dispositionFilename.isEmpty() && 
                        (dispositionFilename.contains(".") && (isBoxDownload || isGoogleDrive))) {
                        // Only a dotted name under the isBoxDownload or isGoogleDrive flags
                        // replaces filename here; for other hosts the name chosen earlier stays.
                        // cleanFileName still turns spaces into underscores, so "my file.txt"
                        // becomes "my_file.txt".
                        filename = cleanFileName(dispositionFilename);
                        Log.d("DownloadHandler", "Using filename from disposition directly: " + filename);
                    }
                }

                // For Box.com downloads specifically, force MKV detection
                if (isBoxDownload && contentDisposition != null) {
                    // Check if it contains .mkv
                    if (contentDisposition.toLowerCase().contains(".mkv")) {
                        // When the header mentions ".mkv" anywhere, an isBoxDownload name gains or
                        // swaps to that extension: "video" becomes "video.mkv" and "video.mp4"
                        // becomes "video.mkv". A name whose only dot is at index 0 is left
                        // unchanged.
                        if (!filename.contains(".")) {
                            filename = filename + ".mkv";
                            Log.d("DownloadHandler", "Forced MKV extension for Box download: " + filename);
                        } else if (!filename.toLowerCase().endsWith(".mkv")) {
                            // If it has wrong extension, replace it
                            int lastDot = filename.lastIndexOf('.');
                            if (lastDot > 0) {
                                filename = filename.substring(0, lastDot) + ".mkv";
                                Log.d("DownloadHandler", "Replaced extension with MKV: " + filename);
                            }
                        }
                    }
                }
                
                // Make sure we have an extension
                if (!filename.contains(".")) {
                    // Try to get extension from various sources in order of preference
                    String ext = null;
                    
                    // This block runs only while filename has no dot. The sources are tried in
                    // order: the header extension, the MIME type lookup, a scan of the URL and
                    // header for video and audio types, then MimeTypeMap's guess from the URL.
                    // Each later fallback runs only while ext is still null or empty.
                    if (headerExt != null && !headerExt.isEmpty()) {
                        // First use the extension from the content disposition
                        ext = headerExt;
                        Log.d("DownloadHandler", "Using extension from header: " + ext);
                    } else if (mimeType != null) {
                        // Then try to get from MIME type
                        ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        Log.d("DownloadHandler", "Extension from MIME type: " + ext);
                        
                        // Special handling for videos
                        if ((ext == null || ext.isEmpty()) && (mimeType.contains("video/") || mimeType.contains("audio/"))) {
                            // The first listed extension found as ".ext" in the URL or the header
                            // wins, so "mkv" is preferred over "mp4" when both appear.
                            String[] possibleExtensions = {"mkv", "mp4", "avi", "mov", "wmv", "flv", "webm", "mpg", "mpeg"};
                            for (String possibleExt : possibleExtensions) {
                                if ((url != null && url.toLowerCase().contains("." + possibleExt)) ||
                                    (contentDisposition != null && contentDisposition.toLowerCase().contains("." + possibleExt))) {
                                    ext = possibleExt;
                                    Log.d("DownloadHandler", "Found video extension in URL/disposition: " + ext);
                                    break;
                                }
                            }
                        }
                        
                        // Finally try to get from URL
                        if ((ext == null || ext.isEmpty()) && url != null) {
                            ext = MimeTypeMap.getFileExtensionFromUrl(url);
                            Log.d("DownloadHandler", "Extension from URL: " + ext);
                        }
                    }
                    
                    // Special handling for cloud services
                    if (ext == null || ext.isEmpty()) {
                        // Cloud-host fallback: first a video extension in the URL, then ".mkv" in
                        // the header or URL, then a coarse guess from words in the MIME type. For
                        // example "video/x-foo" gives "mp4" and "application/x-compressed" gives
                        // "zip".
                        if (isGoogleDrive || isBoxDownload) {
                            Log.d("DownloadHandler", "Using special handling for cloud storage");
                            
                            // For these services, try to get extension from URL first
                            if (url != null) {
                                String[] possibleExtensions = {"mkv", "mp4", "avi", "mov", "wmv", "flv", "webm"};
                                for (String possibleExt : possibleExtensions) {
                                    if (url.toLowerCase().contains("." + possibleExt)) {
                                        ext = possibleExt;
                                        Log.d("DownloadHandler", "Found extension in cloud URL: " + ext);
                                        break;
                                    }
                                }
                            }
                            
                            // Then guess from the MIME type
                            if ((ext == null || ext.isEmpty()) && mimeType != null) {
                                Log.d("DownloadHandler", "Detecting from cloud MIME type: " + mimeType);
                                
                                // Check if we can guess MKV
                                if ((contentDisposition != null && contentDisposition.toLowerCase().contains(".mkv")) ||
                                    (url != null && url.toLowerCase().contains(".mkv"))) {
                                    ext = "mkv";
                                    Log.d("DownloadHandler", "Detected MKV file from content/URL");
                                }
                                
                                // Try common extensions based on mime type
                                else if (mimeType.contains("video")) {
                                    ext = "mp4";  // Default to mp4 for videos
                                    Log.d("DownloadHandler", "Using default MP4 for video");
                                } else if (mimeType.contains("audio")) {
                                    ext = "mp3";
                                } else if (mimeType.contains("image")) {
                                    ext = "jpg";
                                } else if (mimeType.contains("pdf")) {
                                    ext = "pdf";
                                } else if (mimeType.contains("zip") || mimeType.contains("compressed")) {
                                    ext = "zip";
                                }
                            }
                            
                            // Force MKV for Box downloads when we can't determine the type
                            if ((ext == null || ext.isEmpty()) && isBoxDownload && contentDisposition != null && contentDisposition.toLowerCase().contains(".mkv")) {
                                // This can only add something when mimeType was null, because the
                                // earlier ".mkv" test inside the mimeType branch would otherwise
                                // already have set ext.
                                ext = "mkv";
                                Log.d("DownloadHandler", "Final resort: forcing MKV for Box");
                            }
                        }
                    }
                    
                    // Fall back to MIME type as last resort
                    if ((ext == null || ext.isEmpty()) && mimeType != null && !mimeType.isEmpty() && 
                        !mimeType.equals("application/octet-stream")) {
                        // application/octet-stream is skipped because it names no specific type;
                        // any other non-empty MIME type gets one more MimeTypeMap lookup.
                        ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        if (ext != null && !ext.isEmpty()) {
                            Log.d("DownloadHandler", "Using extension from MIME type: " + ext);
                        }
                    }
                    
                    // If still no extension, create based on MIME type or make a choice
                    if (ext == null || ext.isEmpty()) {
                        // Special handling for blob URLs
                        if (isBlobUrl && url.contains("imggen.ai") && mimeType != null && mimeType.startsWith("image/")) {
                            // For imggen.ai blobs, we know it's an image
                            if (mimeType.contains("png")) {
                                // The image-blob guess reads the MIME subtype: "image/png" gives
                                // png, "image/webp" gives webp, and any other image type gives
                                // jpg.
                                ext = "png";
                            } else if (mimeType.contains("webp")) {
                                ext = "webp";
                            } else {
                                ext = "jpg"; // Default to jpg for imggen.ai
                            }
                            Log.d("DownloadHandler", "Imggen.ai blob URL, using image extension: " + ext);
                        }
                        // If we still don't have an extension, use a default
                        if (ext == null || ext.isEmpty()) {
                            // ".bin" is the last resort, so after this block ext is never null or
                            // empty; for example "download_123" becomes "download_123.bin".
                            ext = "bin";
                            Log.d("DownloadHandler", "Defaulting to .bin extension");
                        }
                    }
                    
                    // Add the final extension to the filename
                    filename = filename + "." + ext;
                    Log.d("DownloadHandler", "Final filename with extension: " + filename);
                }

                boolean isHttpScheme = url.startsWith("http://") || url.startsWith("https://");
                
                // Pick a proper filename for blob URLs
                if (isBlobUrl) {
                    Log.d("DownloadHandler", "Handling blob URL: " + url);
                    
                    // Extract the actual URL from the blob
                    String blobActualUrl = url.substring(5);  // Remove "blob:" prefix
                    Log.d("DownloadHandler", "Actual URL from blob: " + blobActualUrl);
                    
                    // For blob URLs, a parsed header name overrides everything chosen so far,
                    // including the extension appended above.
                    if (dispositionFilename != null && !dispositionFilename.isEmpty()) {
                        filename = cleanFileName(dispositionFilename);
                        Log.d("DownloadHandler", "Using filename from disposition for blob: " + filename);
                    } else if (isImggenAi) {
                        // Try to extract a filename from the URL if possible
                        Uri actualUri = Uri.parse(blobActualUrl);
                        String lastSegment = actualUri.getLastPathSegment();
                        // A non-empty last segment becomes the name, with ".jpg" appended unless
                        // it already ends in one of the four image suffixes. Otherwise a name is
                        // built from the host with dots turned into underscores; for example host
                        // "cdn.site.io" gives "image_cdn_site_io_<millis>.jpg".
                        if (lastSegment != null && !lastSegment.isEmpty()) {
                            filename = lastSegment;
                            // Add image extension if needed
                            if (!filename.toLowerCase().endsWith(".jpg") && 
                                !filename.toLowerCase().endsWith(".jpeg") && 
                                !filename.toLowerCase().endsWith(".png") && 
                                !filename.toLowerCase().endsWith(".webp")) {
                                filename += ".jpg";
                            }
                            Log.d("DownloadHandler", "Using imggen.ai filename: " + filename);
                        } else {
                            // Generate a descriptive name with the image type
                            String host = actualUri.getHost();
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            if (host != null && !host.isEmpty()) {
                                // Format: image_[host]_[timestamp].jpg
                                String sanitizedHost = host.replace('.', '_');
                                filename = "image_" + sanitizedHost + "_" + timestamp + ".jpg";
                            } else {
                                filename = "image_imggen_" + timestamp + ".jpg";
                            }
                            Log.d("DownloadHandler", "Generated imggen.ai filename: " + filename);
                        }
                    }
                }
                    
                // The download directory with slashes normalized by FileUtils; filename is
                // appended straight to it, so the destination is dirPath + filename.
                String dirPath = FileUtils.addNecessarySlashes(FileUtils.getDownloadDirectory());

                if (isHttpScheme || isBlobUrl) {
                    // Inside this branch a blob URL never reaches DownloadManager: it ends either
                    // in an instructions dialog or in NewDownloadActivity.
                    if (url.startsWith("blob:")) {
                        // Special handling for blob URLs
                        Log.d("DownloadHandler", "Detected blob URL: " + url);
                        
                        // Check for Background Removal service blobs which are particularly problematic
                        boolean isBackgroundRemovalService = url.contains("remove.bg") || 
                                                         url.contains("background.remove") ||
                                                         url.contains("removebg");
                        
                        // Substring tests on the blob URL pick a dialog with manual save steps
                        // instead of any download; the dialog cannot be cancelled and its only
                        // button just dismisses it.
                        if (isBackgroundRemovalService) {
                            Log.d("DownloadHandler", "Detected background removal service blob URL: " + url);
                            
                            // Show a specific message for background removal services
                            new AlertDialog.Builder(activity)
                                .setTitle("Download from Background Removal Service")
                                .setMessage("To download your edited image:\n\n" +
                                        "Method 1: Use Download Button\n" +
                                        "\u2022 Try clicking the blue download button at the bottom of the screen\n" +
                                        "\u2022 Our app will automatically handle the download\n\n" +
                                        "Method 2: Long Press\n" +
                                        "\u2022 Long-press directly on the edited image\n" +
                                        "\u2022 Select 'Save image' or 'Download image'\n\n" +
                                        "Method 3: Desktop Mode\n" +
                                        "\u2022 Tap the menu (three dots) in the upper right\n" +
                                        "\u2022 Enable 'Desktop mode'\n" +
                                        "\u2022 Right-click on the image\n" +
                                        "\u2022 Select 'Save image as'")
                                .setPositiveButton("Got it", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setCancelable(false)
                                .show();
                                
                            return; // Exit - user must follow the instructions
                        }
                        
                        // isImggenAi was computed from the full URL earlier; when it is set, the
                        // blob gets the second instructions dialog and nothing is downloaded.
                        if (isImggenAi) {
                            // Show a message specifically for imggen.ai
                            Log.d("DownloadHandler", "Detected imggen.ai blob URL: " + url);
                            
                            // Display instructions specifically for imggen.ai
                            new AlertDialog.Builder(activity)
                                .setTitle("Download from imggen.ai")
                                .setMessage("To download images from imggen.ai:\n\n" +
                                        "Method 1: Direct Download (Recommended)\n" +
                                        "\u2022 Long-press on the image\n" +
                                        "\u2022 Select 'Save image' or 'Download image'\n\n" +
                                        "Method 2: Desktop Mode\n" +
                                        "\u2022 Open browser menu (three dots in upper right)\n" +
                                        "\u2022 Enable 'Desktop mode'\n" +
                                        "\u2022 Right-click on the image\n" +
                                        "\u2022 Select 'Save image as'\n\n" +
                                        "Method 3: Using Chrome\n" +
                                        "\u2022 If the above methods don't work, try opening imggen.ai in Chrome browser\n" +
                                        "\u2022 Long-press on the image and select 'Download image'\n\n" +
                                        "Note: This app has been updated to better handle blob URLs (starting with blob:), " +
                                        "but some sites like imggen.ai require using these special methods for reliable downloads.")
                                .setPositiveButton("Got it", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setCancelable(false)
                                .show();
                                
                            return; // Exit early - no download for imggen.ai
                        }
                        
                        // For regular blob URLs, use our custom downloader
                        Toast.makeText(activity, "Opening in download manager...", Toast.LENGTH_SHORT).show();
                        
                        // Launch NewDownloadActivity directly with the blob URL
                        Intent launchIntent = new Intent(activity, NewDownloadActivity.class);
                        // As in onDownloadStart, NewDownloadActivity gets the blob URL as intent
                        // data; the filename computed here is not passed.
                        launchIntent.setData(Uri.parse(url));
                        activity.startActivity(launchIntent);
                        
                        // Exit early - we're handling it in NewDownloadActivity
                        return;
                    }

                    // uri is the parsed original URL, and the scheme test above means it is http
                    // or https, which DownloadManager.Request accepts; any other scheme would
                    // throw IllegalArgumentException into the outer catch.
                    DownloadManager.Request req = new DownloadManager.Request(uri);
                    // On Android 11 and later this only checks all-files access; below that it
                    // tries to create the directory. Either way a failure ends the download with a
                    // toast.
                    if (!isWriteAccessAvailable(Uri.parse(dirPath))) {
                        Toast.makeText(activity, R.string.cannot_download_loc, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // Get proper MIME type from extension
                    String extension = MimeTypeMap.getFileExtensionFromUrl(filename).toLowerCase();
                    String detectedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    
                    // If we couldn't detect a MIME type from the extension, use the provided one
                    if (detectedMimeType == null) {
                        detectedMimeType = mimeType != null ? mimeType : "application/octet-stream";
                    }

                    req.setMimeType(detectedMimeType);
                    String destPath = dirPath + filename;
                    req.setDestinationUri(Uri.parse("file://" + destPath));

                    // let this downloaded file be scanned by MediaScanner - so that it can
                    // show up in Gallery app, for example.
                    req.setVisibleInDownloadsUi(true);
                    req.allowScanningByMediaScanner();
                    // setDescription is called again below with the downloading_file string, and
                    // that later value is the one the request keeps.
                    req.setDescription(uri.getHost());
                    // Send the page cookies along with the request
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // Cookies for the URL come from the shared CookieManager, so a session the
                    // page is logged into also applies to this request; with no cookies, no header
                    // is added.
                    if (cookies != null) {
                        req.addRequestHeader(COOKIE_REQUEST_HEADER, cookies);
                    }

                    // The notification is shown while the download runs and stays after completion
                    // until the user dismisses it.
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setTitle(filename);
                    req.setDescription(activity.getString(R.string.downloading_file));
                    // A final copy is needed because the dialog lambda captures the name.
                    final String filenameFinal = filename;

                    // With no Content-Disposition header the download is enqueued at once. Any
                    // header, including "inline", goes through a yes/no dialog showing the name
                    // and the raw contentLength string.
                    if (contentDisposition == null) {
                        // A return of -1 from startDownloadBegin means failure or a hosts-file
                        // name; either way no polling thread is started.
                        final long downloadId = startDownloadBegin(activity, req, filenameFinal);
                        if (downloadId != -1) {
                            registerDownloadReceiver(activity, downloadId, filenameFinal);
                        }
                        return;
                    }

                    // The dialog cannot be cancelled, so only Yes or No closes it; No drops the
                    // request with no further effect.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.download_confirmation)
                            .setMessage(activity.getString(R.string.download_file_confirmation, filenameFinal,
                                    contentLength))
                            .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                                final long downloadId = startDownloadBegin(activity, req, filenameFinal);
                                if (downloadId != -1) {
                                    registerDownloadReceiver(activity, downloadId, filenameFinal);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    return;
                }

                // Other schemes: confirm, then download on a background thread
                final String filenameFinal = filename;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(R.string.download_confirmation)
                        .setMessage(activity.getString(R.string.download_file_confirmation, filenameFinal, contentLength))
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            // Uri.parse(dirPath) is passed so that downloadFile can take getPath()
                            // back out of it.
                            new Thread(() -> downloadFile(activity, url, Uri.parse(dirPath), filenameFinal, mimeType))
                                    .start();
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                return;
            } else {
                // Storage is not mounted: MEDIA_SHARED, meaning storage is shared with a computer
                // over USB, gets the busy message, and every other state gets the no-storage
                // message. Nothing is downloaded in either case.
                int title;
                String msg;
                if (Environment.MEDIA_SHARED.equals(storageState)) {
                    msg = activity.getString(R.string.download_sdcard_busy_dlg_msg);
                    title = R.string.download_sdcard_busy_dlg_title;
                } else {
                    msg = activity.getString(R.string.download_no_sdcard_dlg_msg);
                    title = R.string.download_no_sdcard_dlg_title;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }
        } catch (IllegalArgumentException e) {
            // Rejected by the standard path (e.g. unsupported scheme); use the custom downloader below
        } catch (Exception e) {
            // Any exception other than IllegalArgumentException ends here with the invalid_url
            // toast and no fallback.
            Toast.makeText(activity, R.string.invalid_url, Toast.LENGTH_SHORT).show();
            return;
        }

        // Try our custom downloader for URLs the standard path rejected
        try {
            // Get the directory path
            String dirPath = FileUtils.addNecessarySlashes(FileUtils.getDownloadDirectory());
            
            // Use our custom downloader
            downloadNonHttpUrl(activity, url, filename, userAgent, dirPath, mimeType);
        } catch (Exception ex) {
            // Only exceptions thrown synchronously land here; failures inside the download thread
            // are reported by downloadNonHttpUrl's own catch.
            Toast.makeText(activity, activity.getString(R.string.download_failed) + ": " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Never returns null or empty. Text from the first '?' on is dropped only when that '?' is not
     * the first character. After that, every character other than ASCII letters, digits, '.' and
     * '-' becomes '_'. For example "my photo (1).jpg?size=2" gives "my_photo__1_.jpg", and "?"
     * gives "_".
     */
    private static String cleanFileName(String filename) {
        if (filename == null) return "download";
        
        // Remove query parameters
        int queryIndex = filename.indexOf('?');
        if (queryIndex > 0) {
            filename = filename.substring(0, queryIndex);
        }
        
        // Replace unsafe characters
        filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");
        return filename.isEmpty() ? "download" : filename;
    }
    
    /**
     * Custom downloader for URLs that DownloadManager does not accept
     */
    private static void downloadNonHttpUrl(final Activity activity, 
                                          final String url, 
                                          final String filename, 
                                          final String userAgent,
                                          final String directoryPath,
                                          final String mimeType) {
        // Must be called on the UI thread, since it shows a toast before starting the worker
        // thread; the file goes to directoryPath + filename.
        Log.d("DownloadHandler", "Custom download for non-HTTP URL: " + url);
        
        // Show a toast to let user know download is starting
        Toast.makeText(activity, 
                activity.getString(R.string.starting_download) + " " + filename, 
                Toast.LENGTH_SHORT).show();
        
        // Target file in the download directory
        final File downloadData = new File(directoryPath + filename);
        
        // Download in background thread
        new Thread(() -> {
            try {
                // new URL throws MalformedURLException for a scheme with no installed handler;
                // like every other failure, it is caught below and shown as a toast.
                URL downloadUrl = new URL(url);
                
                // Create connection
                URLConnection connection = downloadUrl.openConnection();
                // Only the User-Agent is set on this connection; no cookies are sent, unlike the
                // DownloadManager path.
                if (userAgent != null && !userAgent.isEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                connection.connect();
                
                // Get file data; both streams are closed on success and on error alike
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(downloadData)) {
                    // Copies in 4 KB chunks until read returns -1. An existing file with the same
                    // name is overwritten, because FileOutputStream truncates by default, and a
                    // missing directory makes the constructor throw.
                    byte[] data = new byte[4096];
                    int count;
                    
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                }
                
                // The toast and the media scan are posted to the UI thread because this lambda
                // runs on the worker thread.
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, 
                            activity.getString(R.string.download_complete, filename), 
                            Toast.LENGTH_SHORT).show();
                    
                    // Notify media scanner
                    scanMedia(activity, downloadData.getAbsolutePath());
                });
            } catch (Exception e) {
                Log.e("DownloadHandler", "Error in custom downloader: " + e.getMessage());
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, 
                            activity.getString(R.string.download_failed, filename) + ": " + e.getMessage(), 
                            Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Blocking copy of url into destPath.getPath()/filename; the caller runs it off the UI thread,
     * and it posts its toast and scan back through runOnUiThread. Unlike downloadNonHttpUrl it
     * sets no User-Agent and formats download_complete without arguments.
     */
    private static void downloadFile(Activity activity, String url, Uri destPath, String filename, String mimeType) {
        try {
            URL downloadUrl = new URL(url);
            // Only URLs that are not http(s):// come here, so the connection is the scheme's own.
            URLConnection connection = downloadUrl.openConnection();
            try (InputStream is = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(new File(destPath.getPath(), filename))) {
                byte[] buffer = new byte[4096];
                int count;
                // Same 4 KB copy loop; try-with-resources closes both streams before the success
                // toast is posted, so the scan sees the finished file.
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
            }
            
            // Run on UI thread
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, 
                        activity.getString(R.string.download_complete) + " " + filename, 
                        Toast.LENGTH_SHORT)
                        .show();
                
                // Update media store
                scanMedia(activity, new File(destPath.getPath(), filename).getAbsolutePath());
            });
        } catch (Exception e) {
            // Any failure, including a malformed URL or a missing directory, is logged and shown
            // as download_failed with the exception message.
            Log.e("DownloadHandler", "Error downloading file: " + e.getMessage());
            e.printStackTrace();
            
            // Show error on UI thread
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, 
                        activity.getString(R.string.download_failed) + ": " + e.getMessage(), 
                        Toast.LENGTH_SHORT)
                        .show();
            });
        }
    }
    
    /**
     * Notify MediaScanner about the new file so it appears in gallery
     */
    private static void scanMedia(Context context, String path) {
        // Two guards run first: a null path, or a file that does not exist, logs an error and
        // skips the scan. The second guard applies when a path rebuilt in registerDownloadReceiver
        // does not match where the file really is.
        if (path == null) {
            Log.e("DownloadHandler", "Cannot scan null file path");
            return;
        }
        
        Log.d("DownloadHandler", "Scanning media file: " + path);
        
        File file = new File(path);
        if (!file.exists()) {
            Log.e("DownloadHandler", "File does not exist: " + path);
            return;
        }
        
        // Find mime type
        String mime = null;
        // The MIME type comes from the path's extension in lower case, so "/d/Clip.MP4" gives
        // video/mp4. Only image, video and audio types are passed to the scanner; others, such as
        // application/pdf, pass null and leave the type to the scanner.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        
        // Use mimeType only if we have a good value for it
        boolean hasMime = mime != null && 
                (mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/"));
        
        // Scan file
        MediaScannerConnection.scanFile(
                context,
                new String[]{path},
                hasMime ? new String[]{mime} : null,
                (scanPath, scanUri) -> {
                    // The callback only logs the scanned path and the content URI it was given.
                    Log.d("DownloadHandler", "Media scan complete: " + scanPath + " -> " + scanUri);
                });
    }

    /**
     * Enqueues the request and returns its id, or -1 on any failure and for hosts-file names;
     * callers start polling only for ids other than -1. Each of the three catch blocks shows a
     * toast chosen by the exception type.
     */
    private static long startDownloadBegin(Activity activity, DownloadManager.Request req, String filename) {
        
        try {
            DownloadManager dlManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            
            // On Android 10 and later, the caller's destination is replaced with a fixed subfolder
            // of the public Downloads directory plus the filename. registerDownloadReceiver
            // rebuilds the same path when DownloadManager reports no local URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For Android 10+, we need to set the destination differently
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AtlasBrowser/" + filename);
                req.allowScanningByMediaScanner();
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            
            long downloadId = dlManager.enqueue(req);
            // The check runs after enqueue, so a name starting with ".hosts.txt" is still
            // downloaded; it only skips the toast and, because -1 is returned, the polling.
            // cleanFileName keeps the leading dot, so such names survive cleaning.
            if (filename.startsWith(".hosts.txt")) {
                // Hosts file download: no Toast and no status tracking
                return -1;
            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.starting_download) + " " + filename,
                        Toast.LENGTH_SHORT)
                        .show();
                Log.d("DownloadHandler", "Download started for: " + filename + ", ID: " + downloadId);
            }
            
            return downloadId;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException maps to the only_http message and SecurityException to the
            // location message; the generic catch shows the exception text with a long toast.
            Log.e("DownloadHandler", "Illegal argument error: " + e.getMessage());
            Toast.makeText(activity, R.string.only_http, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Log.e("DownloadHandler", "Security error: " + e.getMessage());
            Toast.makeText(activity, R.string.cannot_download_loc, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("DownloadHandler", "Download error: " + e.getMessage());
            Toast.makeText(activity, activity.getString(R.string.download_failed) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return -1;
    }

    /**
     * Poll DownloadManager until the download finishes, then notify the user and scan the file
     */
    private static void registerDownloadReceiver(final Activity activity, long downloadId, final String filename) {
        // DownloadManager is fetched once on the calling thread and then used from the polling
        // thread.
        final DownloadManager dlManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        
        // Create a query to check download status
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        
        // Check the download status once a second on a background thread
        new Thread(() -> {
            // The single query filtering on this id is reused for every poll.
            boolean isDownloading = true;
            
            // Polls once a second. STATUS_SUCCESSFUL, STATUS_FAILED and a missing row end the loop;
            // pending, running and paused keep it going. An interrupt during the sleep ends polling
            // without any toast.
            while (isDownloading) {
                // Each poll opens a fresh cursor, reads only its first row, and closes it before
                // the sleep.
                Cursor cursor = dlManager.query(query);
                // The query returns no row once the download is cancelled or removed from the list.
                if (!cursor.moveToFirst()) {
                    isDownloading = false;
                } else {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusIndex);
                    
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            isDownloading = false;
                            
                            // Get the file path from the download
                            final String mediaPath;
                            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            if (uriIndex != -1) {
                                String uriStr = cursor.getString(uriIndex);
                                Log.d("DownloadHandler", "Download URI: " + uriStr);
                                
                                if (uriStr != null) {
                                    // Handle file: URI
                                    File file;
                                    if (uriStr.startsWith("file:")) {
                                        file = new File(Uri.parse(uriStr).getPath());
                                    } else {
                                        file = new File(uriStr);
                                    }
                                    
                                    if (file.exists()) {
                                        mediaPath = file.getAbsolutePath();
                                        Log.d("DownloadHandler", "File exists at: " + mediaPath);
                                    } else {
                                        mediaPath = null;
                                    }
                                } else {
                                    mediaPath = null;
                                }
                            } else {
                                mediaPath = null;
                            }
                            
                            // If can't get path from URI, try to construct it
                            final String finalMediaPath;
                            // Without a usable local path, one is rebuilt following the same rules
                            // startDownloadBegin used for the destination; scanMedia later drops
                            // it with a log line if no file is there.
                            if (mediaPath == null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // For newer Android versions with scoped storage
                                    finalMediaPath = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS) + "/AtlasBrowser/" + filename;
                                } else {
                                    // For older Android versions
                                    finalMediaPath = FileUtils.getDownloadDirectory() + filename;
                                }
                                Log.d("DownloadHandler", "Constructed file path: " + finalMediaPath);
                            } else {
                                finalMediaPath = mediaPath;
                            }
                            
                            // The toast and the scan run on the UI thread; the loop still sleeps
                            // once more after this case before the while condition ends it.
                            activity.runOnUiThread(() -> {
                                Toast.makeText(activity,
                                        activity.getString(R.string.download_complete, filename),
                                        Toast.LENGTH_SHORT).show();
                                
                                // Update media store with more details
                                scanMedia(activity, finalMediaPath);
                            });
                            break;
                        
                        case DownloadManager.STATUS_FAILED:
                            isDownloading = false;
                            // A failed download shows download_failed with the filename, and no
                            // scan is attempted.
                            activity.runOnUiThread(() -> {
                                Toast.makeText(activity,
                                        activity.getString(R.string.download_failed, filename),
                                        Toast.LENGTH_SHORT).show();
                            });
                            break;
                    }
                }
                
                cursor.close();
                
                // Wait before checking again
                try {
                    // The sleep also follows the final poll, so the thread lives for about one
                    // second after the outcome is known.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }).start();
    }

    /**
     * Checks write access to the download directory. From Android 11 only all-files access
     * decides. Below that, the directory must exist or be creatable; createNewFile on that same
     * path then returns false for an existing directory. Both outcomes of createNewFile return
     * true, so only an IOException or a directory that cannot be created gives false.
     */
    private static boolean isWriteAccessAvailable(Uri fileUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        final File file = new File(fileUri.getPath());
        if (file.isDirectory() || file.mkdirs()) {
            try {
                if (file.createNewFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    return true;
                }
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }
    
    /**
     * The body is empty, so calls have no effect.
     */
    @Deprecated
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
    }
    
    /**
     * Check if the app has storage permission
     * @param context The context to check permissions with
     * @return True if permission is granted, false otherwise
     */
    private static boolean hasStoragePermission(Context context) {
        // A MainActivity answers with its own check. Other contexts accept either all-files access
        // or a granted MANAGE_EXTERNAL_STORAGE on Android 11+, and only WRITE_EXTERNAL_STORAGE
        // below that. This differs from the public Activity overload, which also requires READ.
        if (context instanceof MainActivity) {
            return ((MainActivity) context).hasStoragePermission();
        }
        
        // Fallback permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager() ||
                   ContextCompat.checkSelfPermission(context, 
                   Manifest.permission.MANAGE_EXTERNAL_STORAGE) == 
                   PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, 
                  Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
                  PackageManager.PERMISSION_GRANTED;
        }
    }
    
    /**
     * Request storage permission
     * @param activity The activity
     * @param callback Runnable to execute if permission granted
     */
    private static void requestStoragePermission(Activity activity, Runnable callback) {
        if (activity instanceof MainActivity) {
            // This is handled directly in MainActivity
            return;
        }
        
        // Only try to handle this directly if the activity is not a MainActivity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11+ this opens the all-files-access settings page for this package
            // through a "package:<name>" URI; if that intent throws, the general all-files-access
            // list opens instead. Either way the result returns to the activity's onActivityResult
            // with request code 1001.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
                activity.startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Below Android 11 the runtime dialog asks for WRITE and READ together, and the answer
            // goes to the activity's onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(activity,
                  new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.READ_EXTERNAL_STORAGE
                  },
                  STORAGE_PERMISSION_REQUEST_CODE);
        }
    }
    
    /**
     * Handle required permission result for downloads
     * @param activity Activity context
     * @param requestCode Request code
     * @param permissions Permissions
     * @param grantResults Grant results
     */
    @Deprecated
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Not used - permissions are handled in MainActivity
    }
}
