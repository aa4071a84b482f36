/*
 * Runs the Amazon build of the launcher against a local HTTP server that answers with whatever
 * each test puts in served, so the download runs end to end: KD_OBB_URL points at the server,
 * ObbDownloader fetches main.1.com.g5e.obb through AmazonPolicy, and the tests check the file, the
 * progress bar, the status text and the dialogs. Bodies above 2048 bytes are held half-sent until
 * release opens, which lets a test cancel while a fetch is under way. The storage permission
 * dialogs are checked here too, through denyStorage.
 */
package com.g5e;

import static com.g5e.LaunchOnHost.allowStorage;
import static com.g5e.LaunchOnHost.runUntil;
import static com.g5e.LaunchOnHost.shownDialog;
import static com.g5e.LaunchOnHost.start;
import static com.g5e.LaunchOnHost.statusText;
import static com.g5e.LauncherTest.click;
import static com.g5e.LauncherTest.downloadUntil;
import static com.g5e.LauncherTest.setConfig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Amazon build (package com.g5e.amzn): no licence check, files fetched from KD_OBB_URL, here
 * a JDK HTTP server on a free loopback port.
 */
@RunWith(LaunchOnHost.AmazonHost.class)
public class AmazonLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the server answers for each path; other paths get 404. */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    /**
     * Opened once, by a test or by stop; until then the handler for a large body blocks after its
     * first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the backlog of 0
        // leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the JDK server there is no body, so a 404 ends at once and the
            // downloader's openStream fails with an IOException, which ObbDownloader reports as
            // status 19.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For example, the 1 << 20 byte body of backNoCancelsTheDownload sends its first
                // 524288 bytes and flushes them, so the OBB file grows past 0 while the handler
                // waits on release.
                if (body != null && body.length > 2048) {
                    // A large file: half now, the rest once the test releases it.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    release.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else if (body != null) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // await clears the interrupt flag when it throws, so this sets it again for the
                // server thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // There is no trailing slash, so AmazonPolicy adds one: the manifest path
        // main.1.com.g5e.obb becomes a request for /obb/main.1.com.g5e.obb, the key the tests put
        // in served.
        setConfig("KD_OBB_URL", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/obb");
    }

    @After
    public void stop() {
        // Opens the latch before stopping, so a handler still blocked in await can finish its
        // response.
        release.countDown();
        server.stop(0);
    }

    private File obb() {
        return new File(LaunchOnHost.obbDir(), "main.1.com.g5e.obb");
    }

    @Test
    public void missingFilesAreDownloadedThenTheGameStarts() throws Exception {
        // Amazon builds skip licensing even with a key.
        setConfig(app.getPackageName() + ".STORE_CONFIG", "{\"RSA_KEY\":\"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\"}");
        byte[] content = new byte[1024];
        // One non-zero byte at offset 1000 makes the content check prove that the bytes came from
        // the server, since a file of 1024 zero bytes would match an all-zero array.
        content[1000] = 7;
        served.put("/obb/main.1.com.g5e.obb", content);
        KDLauncherActivity activity = start();
        // The test expects a storage request before any download; allowStorage then answers Allow.
        assertNotNull("storage access is asked first", shadowOf(activity).getLastRequestedPermission());
        allowStorage(activity);
        // Runs the main looper until the launcher starts an activity, or for up to 30 s.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.g5e.GameActivity", game.getComponent().getClassName());
        assertEquals(obb().getAbsolutePath(), game.getStringExtra("KD_OBB_PATH"));
        assertArrayEquals(content, Files.readAllBytes(obb().toPath()));
        ProgressBar progress = (ProgressBar)activity.getRootLayout().getChildAt(0);
        // The bar counts 256-byte units: 1024 >> 8 gives 4 for the maximum, and progress reaches
        // the same 4 once all 1024 bytes are in.
        assertEquals(1024 >> 8, progress.getMax());
        assertEquals(1024 >> 8, progress.getProgress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadsShowTheErrorDialogWhoseOkEnds() throws Exception {
        // served is empty, so the request gets a 404 and the status shows the general failure.
        KDLauncherActivity notFound = downloadUntil(R.string.status_failed);
        assertEquals(app.getString(R.string.status_failed), shadowOf(shownDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(notFound.isFinishing());
        // openStream fails before fetch opens the output file, and fetch deletes the file on any
        // failure as well.
        assertFalse(obb().exists());

        // 1000 bytes against the listed size: the fetch succeeds, then run's final size check
        // deletes the file and reports status 19.
        served.put("/obb/main.1.com.g5e.obb", new byte[1000]);
        downloadUntil(R.string.status_failed);
        assertFalse("a file of another size is removed", obb().exists());

        // A null setting makes getConfig give null, so AmazonPolicy returns no URL and run reports
        // status 16 before any download.
        setConfig("KD_OBB_URL", null);
        downloadUntil(R.string.status_failed_fetching_url);
        assertTrue(shownDialog().isShowing());
    }

    @Test
    public void backNoCancelsTheDownload() throws Exception {
        // 1 MiB is above the 2048-byte limit, so the server sends half and holds back the rest.
        served.put("/obb/main.1.com.g5e.obb", new byte[1 << 20]);
        KDLauncherActivity activity = start();
        allowStorage(activity);
        // Once the first half is in the file, the fetch loop is under way while the server waits.
        runUntil(() -> obb().length() > 0);
        activity.onBackPressed();
        // In the back dialog, No is expected to cancel the download and finish the launcher.
        click(AlertDialog.BUTTON_NEGATIVE);
        // Lets the server send the rest: the next read returns bytes, fetch's loop then sees the
        // interrupt, throws InterruptedException and deletes the partial file, and run reports
        // status 18.
        release.countDown();
        String cancelled = app.getString(R.string.status_failed_cancelled);
        runUntil(() -> cancelled.equals(statusText(activity)));
        assertEquals(cancelled, statusText(activity));
        assertTrue(activity.isFinishing());
        assertFalse("the partial file is removed", obb().exists());
    }

    private KDLauncherActivity denyStorage() {
        KDLauncherActivity activity = start();
        shadowOf(activity).getNextStartedActivity(); // the request's own intent
        // Answers the request with a denial, which is expected to show the denied-permission
        // dialog naming the activity's title.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(app.getString(R.string.text_denied_permission, activity.getTitle()), shadowOf(shownDialog()).getMessage());
        return activity;
    }

    @Test
    public void aDeniedPermissionIsAskedAgainWithARationaleElseEnds() {
        // With a rationale to show, OK is expected to ask again; without one, OK ends the launcher
        // and the neutral button opens settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        KDLauncherActivity asked = denyStorage();
        ShadowActivity.PermissionsRequest first = shadowOf(asked).getLastRequestedPermission();
        click(AlertDialog.BUTTON_POSITIVE);
        // A new PermissionsRequest object shows that a second request was made.
        assertNotSame("asked again", first, shadowOf(asked).getLastRequestedPermission());
        assertFalse(asked.isFinishing());

        // This stays false for the settings case below as well.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        KDLauncherActivity ended = denyStorage();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ended.isFinishing());

        KDLauncherActivity settings = denyStorage();
        // The neutral button is expected to open this app's details page in system settings, given
        // as a package: URI, and to finish the launcher.
        click(AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue(settings.isFinishing());
    }
}
