/*
 * Stand-in for Google Play's licensing client: the licensing policy that the launcher hands to
 * LicenseChecker. The stand-in's checker refuses without asking it.
 */
package com.google.android.c.a;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;

public class l {

    public l(Context context, AESObfuscator obfuscator) {
    }
}
