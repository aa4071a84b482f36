package com.g5e;

/**
 * The resource ids that the launcher's code uses.
 */
public final class LauncherResources {

    public static final class string {
        public static final int licensing_retry = R.string.licensing_retry;
        public static final int licensing_unlicensed = R.string.licensing_unlicensed;
        public static final int licensing_error = R.string.licensing_error;
        public static final int text_close = R.string.text_close;
        public static final int text_button_yes = R.string.text_button_yes;
        public static final int text_button_no = R.string.text_button_no;
        public static final int text_button_cancel = R.string.text_button_cancel;
        public static final int text_denied_permission = R.string.text_denied_permission;
        public static final int text_button_app_settings = R.string.text_button_app_settings;
        public static final int status_fetching_url = R.string.status_fetching_url;
        public static final int status_downloading = R.string.status_downloading;
        public static final int status_completed = R.string.status_completed;
        public static final int status_failed_unlicensed = R.string.status_failed_unlicensed;
        public static final int status_failed_fetching_url = R.string.status_failed_fetching_url;
        public static final int status_failed_cancelled = R.string.status_failed_cancelled;
        public static final int status_failed = R.string.status_failed;
    }
}
