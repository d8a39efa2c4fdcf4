/*
 * Holds the settings and mutable counters that download tasks share, with the temporary folder
 * placed under the application's cache directory.
 */
package com.common.lib.util.download;

import android.content.Context;

import java.io.File;

public class DownloadConfig {
    public Context context = null;

    public int runningCount = 0;

    public int connectTimeout = 10000;

    public int downloadThreads = 3;

    public long lastNotifyTime = 0;

    public String tempDir = null;

    public String partSuffix = ".part";

    public DownloadConfig(Context context) {
        this.context = context;
        // Ends with a separator so that a name can be appended directly, as the test does with
        // tmp_data.bin, partSuffix and a part index.
        tempDir = context.getCacheDir().getPath() + File.separator;
    }
}
