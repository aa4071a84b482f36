package com.g5e;

/**
 * Where ObbDownloader fetches an expansion file from, or that the store refuses it.
 */
public interface LicensePolicy {

    /**
     * The store refuses this copy its expansion files.
     */
    class RefusedException extends Exception {
    }

    /**
     * The URL of the file at this path of fsExtra.manifest, or null when there is none.
     */
    String getFileUrl(String path) throws RefusedException, InterruptedException;
}
