package com.g5e;

import android.content.Context;

/**
 * Amazon builds fetch each expansion file from the KD_OBB_URL setting joined with its path.
 */
public class AmazonPolicy implements LicensePolicy {

    private final Context context;

    public AmazonPolicy(Context context) {
        this.context = context;
    }

    @Override
    public String getFileUrl(String path) {
        Object base = BaseActivity.getConfig(context, "KD_OBB_URL");
        if (base == null) {
            return null;
        }
        String url = base.toString();
        return url.endsWith("/") ? url + path : url + "/" + path;
    }
}
