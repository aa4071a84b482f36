/*
 * Stand-in for Google Play's licensing client (com.google.android.vending.licensing) and the
 * licensing service behind it, which no registry here serves and which can't be had. As a licence
 * server's stand-in it always refuses: no key, policy or setting makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LicenseChecker {

    /** The licensing policy's NOT_LICENSED reason. */
    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, com.google.android.c.a.l policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    /**
     * Opens the app's store page.
     */
    public void followLastLicensingUrl(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public void onDestroy() {
        // No connection to a service is held.
    }
}
