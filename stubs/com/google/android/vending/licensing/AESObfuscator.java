/*
 * Stand-in for Google Play's licensing client: the obfuscator of the policy's stored answers. The
 * stand-in's policy stores no answer, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
