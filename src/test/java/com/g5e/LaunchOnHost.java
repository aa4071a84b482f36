package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric as the launcher's host: starts KDLauncherActivity as Android does, from the app's
 * own manifest, resources and assets, answers Allow when it asks for storage access, runs the main
 * looper, and prints what it shows or starts. Run: mvn -q test -Dtest=LaunchOnHost [-Damazon=true]
 */
@RunWith(LaunchOnHost.Host.class)
public class LaunchOnHost {

    /** The app as built (target/app.ap_), or with amazon set, the Amazon build (target/app-amzn.ap_). */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        protected boolean amazon() {
            return Boolean.getBoolean("amazon");
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            if (amazon()) {
                properties.setProperty("android_resource_apk", "target/app-amzn.ap_");
            }
            return properties;
        }
    }

    /** The Amazon build: package com.g5e.amzn. */
    public static class AmazonHost extends Host {
        public AmazonHost(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected boolean amazon() {
            return true;
        }
    }

    /** The device's external storage, where Android keeps the app's OBB folder. */
    static File obbDir() {
        if (RuntimeEnvironment.getApplication().getObbDir() == null) {
            ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("storage").toString());
        }
        return RuntimeEnvironment.getApplication().getObbDir();
    }

    static KDLauncherActivity start() {
        obbDir();
        return Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
    }

    /** The user's Allow on the storage permission request, where the launcher made one. */
    static void allowStorage(KDLauncherActivity activity) {
        if (shadowOf(activity).getLastRequestedPermission() == null) {
            return;
        }
        System.out.println("asks for storage access: Allow");
        shadowOf(activity).getNextStartedActivity(); // the request's own intent
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** Runs the main looper, 100 ms of its clock a step, until done or 30 s have passed. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static String statusText(KDLauncherActivity activity) {
        for (int i = 0; i < activity.getRootLayout().getChildCount(); i++) {
            if (activity.getRootLayout().getChildAt(i) instanceof TextView) {
                return ((TextView)activity.getRootLayout().getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void launch() throws InterruptedException {
        KDLauncherActivity activity = start();
        allowStorage(activity);
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || shownDialog() != null);
        System.out.println("status: " + statusText(activity));
        if (shownDialog() != null) {
            System.out.println("dialog: " + shadowOf(shownDialog()).getMessage());
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName() + " KD_OBB_PATH=" + started.getStringExtra("KD_OBB_PATH"));
        }
        System.out.println("launcher finishing: " + activity.isFinishing());
    }
}
