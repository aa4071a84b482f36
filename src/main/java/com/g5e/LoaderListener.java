package com.g5e;

import android.content.Context;

/**
 * What ObbDownloader reports to, and where it gets the policy that says where files come from.
 */
public interface LoaderListener {

    Context getContext();

    /**
     * Called from the downloader's thread with a status number of Google's APK expansion
     * downloader (2 fetching URL, 4 downloading, 5 completed, 15, 16, 18, 19 failed).
     */
    void onStatusChanged(int status);

    /**
     * Called from the downloader's thread with the bytes to fetch in all and those fetched so far.
     */
    void onProgress(long max, long progress);

    LicensePolicy createPolicy();
}
