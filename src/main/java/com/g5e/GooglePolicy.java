package com.g5e;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Google builds: Google Play gives expansion-file URLs only with a licensed answer, so each
 * request asks the licensing service with the STORE_CONFIG key and waits for its answer.
 */
public class GooglePolicy implements LicensePolicy {

    private final Context context;

    public GooglePolicy(Context context) {
        this.context = context;
    }

    @Override
    public String getFileUrl(String path) throws RefusedException, InterruptedException {
        final BlockingQueue<Boolean> licensed = new ArrayBlockingQueue<Boolean>(1);
        LicenseChecker checker = KDLauncherActivity.createLicenseChecker(context, KDLauncherActivity.readRsaKey(context));
        try {
            checker.checkAccess(new LicenseCheckerCallback() {
                @Override public void allow(int policyReason) {
                    licensed.offer(true);
                }

                @Override public void dontAllow(int policyReason) {
                    licensed.offer(false);
                }

                @Override public void applicationError(int errorCode) {
                    licensed.offer(false);
                }
            });
            if (!licensed.take()) {
                throw new RefusedException();
            }
        } finally {
            checker.onDestroy();
        }
        // This licensing client passes on no expansion-file URL with a licensed answer.
        return null;
    }
}
