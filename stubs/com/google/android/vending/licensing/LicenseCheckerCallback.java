/*
 * Stand-in for Google Play's licensing client: the callback that LicenseChecker answers.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int policyReason);

    void dontAllow(int policyReason);

    void applicationError(int errorCode);
}
