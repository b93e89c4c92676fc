package com.qualevel.webbrowser.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** The public Downloads directory, ending in a separator so that a bare file name can follow. */
    public static String getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getPath() + File.separator;
    }

    /** The path with a leading and a trailing '/' where either is missing. */
    public static String addNecessarySlashes(String path) {
        if (!path.startsWith("/")) path = "/" + path;
        if (!path.endsWith("/")) path = path + "/";
        return path;
    }
}
