/*
 * Runs the Google build of KDLauncherActivity under Robolectric and checks what it does when files
 * are present, when STORE_CONFIG has or lacks an RSA key, when a download is refused for lack of a
 * licence, when the back dialog is answered, and when the manifest is malformed. The static
 * helpers set meta-data, write the OBB file, start and drive the launcher and click dialog
 * buttons; AmazonLauncherTest reuses setConfig, click and downloadUntil. The LicenseChecker here
 * answers each checkAccess with dontAllow, so every licence check ends refused.
 */
package com.g5e;

import static com.g5e.LaunchOnHost.allowStorage;
import static com.g5e.LaunchOnHost.runUntil;
import static com.g5e.LaunchOnHost.shownDialog;
import static com.g5e.LaunchOnHost.start;
import static com.g5e.LaunchOnHost.statusText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Google build (package com.g5e), started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets a setting of the application's meta-data. */
    static void setConfig(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes straight into Robolectric's stored package info, which getConfig reads back
        // through getApplicationInfo with GET_META_DATA; a null value makes the setting read as
        // null. The package must already have a meta-data Bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(name, value);
    }

    /** The file that assets/fsExtra.manifest lists, written into the OBB folder with this size. */
    static File writeObb(long size) throws Exception {
        File file = new File(LaunchOnHost.obbDir(), "main.1.com.g5e.obb");
        // Only the length matters: isAssetValid checks that the file exists and compares its size,
        // and never reads its content.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    static void assertGameStarted(File obb) {
        KDLauncherActivity activity = start();
        // idle runs only the tasks due at the current clock, so a start posted with a delay has
        // not happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the start waits for KD_LAUNCH_DELAY", shadowOf(activity).peekNextStartedActivity());
        // 500 ms of looper time must cover the launch delay for the game to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.g5e.GameActivity", game.getComponent().getClassName());
        assertEquals(obb.getAbsolutePath(), game.getStringExtra("KD_OBB_PATH"));
        assertTrue(activity.isFinishing());
    }

    /** Clicks that button of the dialog on show. */
    static void click(int button) {
        shownDialog().getButton(button).performClick();
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher, allows storage access and runs until the status shows that text. */
    static KDLauncherActivity downloadUntil(int statusTextId) throws InterruptedException {
        KDLauncherActivity activity = start();
        allowStorage(activity);
        String expected = RuntimeEnvironment.getApplication().getString(statusTextId);
        // runUntil gives up after 30 s of wall time, so a status that never shows fails at the
        // assertion below with both texts.
        runUntil(() -> expected.equals(statusText(activity)));
        assertEquals(expected, statusText(activity));
        return activity;
    }

    @Test
    public void presentFilesStartTheGame() throws Exception {
        assertGameStarted(writeObb(1024));
    }

    @Test
    public void storeConfigWithoutKeyLeavesLicensingOff() throws Exception {
        // A STORE_CONFIG without RSA_KEY is expected to start the game with no licence check.
        setConfig(app.getPackageName() + ".STORE_CONFIG", "{\"OTHER\":\"x\"}");
        assertGameStarted(writeObb(1024));
    }

    @Test
    public void aStoreKeyRunsTheLicenceCheckWhichRefuses() throws Exception {
        setConfig(app.getPackageName() + ".STORE_CONFIG", "{\"RSA_KEY\":\"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\"}");
        writeObb(1024);
        KDLauncherActivity activity = start();
        // No looper run is needed: the unlicensed dialog is already on show once start returns.
        assertEquals(app.getString(R.string.licensing_unlicensed), shadowOf(shownDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // OK is expected to start an ACTION_VIEW intent and finish the launcher.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        // Five seconds of looper time, well past the launch delay, confirm that no delayed game
        // start follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("no game without a licence", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aGoogleDownloadIsRefusedWithoutALicence() throws Exception {
        // No file is present, so a download starts; GooglePolicy's check gets dontAllow and throws
        // RefusedException, and run reports status 15.
        downloadUntil(R.string.status_failed_unlicensed);
        assertEquals(app.getString(R.string.status_failed_unlicensed), shadowOf(shownDialog()).getMessage());
    }

    private static KDLauncherActivity pressBackThen(int button) {
        KDLauncherActivity activity = start();
        activity.onBackPressed();
        click(button);
        return activity;
    }

    @Test
    public void backDialogYesAndNoFinishCancelStays() {
        // Yes and No both finish; Cancel, the neutral button, leaves the launcher running.
        assertTrue(pressBackThen(AlertDialog.BUTTON_POSITIVE).isFinishing());
        assertTrue(pressBackThen(AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertFalse(pressBackThen(AlertDialog.BUTTON_NEUTRAL).isFinishing());
    }

    @Test
    public void aMalformedManifestLineThrowsAndKeepsTheEntriesBeforeIt() {
        Collection<KDLauncherActivity.AssetDescriptor> assets = new ArrayList<KDLauncherActivity.AssetDescriptor>();
        // The empty second line is malformed; readManifest is expected to throw there after adding
        // the first entry with its leading slash dropped, and never to reach the third line.
        assertThrows(RuntimeException.class, () -> KDLauncherActivity.readManifest(assets,
            new StringReader("1024 /main.1.obb\n\n2048 /patch.1.obb\n")));
        assertEquals(1, assets.size());
        assertEquals(new File("main.1.obb"), assets.iterator().next().file);
    }
}
