package com.g5e;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches the expansion files of fsExtra.manifest that are missing from the app's OBB folder,
 * from where the listener's policy says, and reports with the status numbers of Google's APK
 * expansion downloader.
 */
public class ObbDownloader extends Thread {

    static final int STATUS_FETCHING_URL = 2;
    static final int STATUS_DOWNLOADING = 4;
    static final int STATUS_COMPLETED = 5;
    static final int STATUS_FAILED_UNLICENSED = 15;
    static final int STATUS_FAILED_FETCHING_URL = 16;
    static final int STATUS_FAILED_CANCELED = 18;
    static final int STATUS_FAILED = 19;

    private final LoaderListener listener;

    public ObbDownloader(LoaderListener listener) {
        this.listener = listener;
    }

    /**
     * The download ends in status 18, and the file being fetched is removed.
     */
    public void cancel() {
        interrupt();
    }

    @Override
    public void run() {
        Context context = listener.getContext();
        try {
            Collection<KDLauncherActivity.AssetDescriptor> assets = new ArrayList<KDLauncherActivity.AssetDescriptor>();
            Reader in = new InputStreamReader(context.getAssets().open("fsExtra.manifest"));
            try {
                KDLauncherActivity.readManifest(assets, in);
            } finally {
                in.close();
            }
            listener.onStatusChanged(STATUS_FETCHING_URL);
            LicensePolicy policy = listener.createPolicy();
            Map<File, String> urls = new LinkedHashMap<File, String>();
            long total = 0;
            for (KDLauncherActivity.AssetDescriptor asset: assets) {
                if (!isAssetValid(context, asset.file.toString(), asset.size, true)) {
                    String url = policy.getFileUrl(asset.file.toString());
                    if (url == null) {
                        listener.onStatusChanged(STATUS_FAILED_FETCHING_URL);
                        return;
                    }
                    urls.put(new File(getObbDirectory(context), asset.file.toString()), url);
                    total += asset.size;
                }
            }
            listener.onStatusChanged(STATUS_DOWNLOADING);
            long done = 0;
            for (Map.Entry<File, String> entry: urls.entrySet()) {
                done = fetch(entry.getValue(), entry.getKey(), done, total);
            }
            // A file of another size than listed is deleted here.
            for (KDLauncherActivity.AssetDescriptor asset: assets) {
                if (!isAssetValid(context, asset.file.toString(), asset.size, true)) {
                    listener.onStatusChanged(STATUS_FAILED);
                    return;
                }
            }
            listener.onStatusChanged(STATUS_COMPLETED);
        } catch (LicensePolicy.RefusedException e) {
            listener.onStatusChanged(STATUS_FAILED_UNLICENSED);
        } catch (InterruptedException e) {
            listener.onStatusChanged(STATUS_FAILED_CANCELED);
        } catch (Exception e) {
            Log.e("g5launcher", "download failed", e);
            listener.onStatusChanged(STATUS_FAILED);
        }
    }

    /**
     * Fetches url into file and reports progress from done of total bytes; returns the bytes done
     * after it. The file is removed when this fails or is interrupted.
     */
    private long fetch(String url, File file, long done, long total) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1;) {
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
                out.write(buffer, 0, count);
                done += count;
                listener.onProgress(total, done);
            }
        } catch (IOException | InterruptedException e) {
            file.delete();
            throw e;
        }
        return done;
    }

    public static String getObbDirectory(Context context) {
        return context.getObbDir().getAbsolutePath();
    }

    /**
     * The file exists in the OBB folder with exactly that size. A file of another size is deleted
     * when deleteOnMismatch is set.
     */
    public static boolean isAssetValid(Context context, String fileName, long size, boolean deleteOnMismatch) {
        File file = new File(getObbDirectory(context), fileName);
        if (!file.exists()) {
            return false;
        }
        if (file.length() == size) {
            return true;
        }
        if (deleteOnMismatch) {
            file.delete();
        }
        return false;
    }

    /**
     * The text of each status that run reports.
     */
    public static int statusMessageId(int status) {
        switch (status) {
            case STATUS_FETCHING_URL:
                return R.string.status_fetching_url;
            case STATUS_DOWNLOADING:
                return R.string.status_downloading;
            case STATUS_COMPLETED:
                return R.string.status_completed;
            case STATUS_FAILED_UNLICENSED:
                return R.string.status_failed_unlicensed;
            case STATUS_FAILED_FETCHING_URL:
                return R.string.status_failed_fetching_url;
            case STATUS_FAILED_CANCELED:
                return R.string.status_failed_cancelled;
            default:
                return R.string.status_failed;
        }
    }
}
