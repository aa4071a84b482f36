/*
 * Launcher that checks whether the game's extra OBB files listed in a bundled manifest are present
 * and valid, then either starts the game activity or downloads them with on-screen progress.
 * onCreate picks the path: package names containing ".amzn" skip licensing, while others read an
 * RSA key from meta-data and, when one is configured, run the license checker, whose allow
 * callback makes the same launch-or-download choice. Downloading needs WRITE_EXTERNAL_STORAGE on
 * API 23 and above, and the permission result re-enters startDownload. ObbDownloader reports
 * through onStatusChanged and onProgress, both marshalled onto the UI thread, and a completed
 * status calls launchGame. The shared assets set is filled by allAssetsPresent and read by
 * launchGame to build the OBB path extra.
 */
package com.g5e;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class KDLauncherActivity extends BaseActivity implements LoaderListener {

    /**
     * One manifest entry: the expected byte size and a path that launchGame resolves under the OBB
     * directory. Equality over both fields lets the assets HashSet collapse duplicates when
     * allAssetsPresent reads the manifest again.
     */
    static class AssetDescriptor {
        public long size;
        public File file;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AssetDescriptor other = (AssetDescriptor)obj;
            if (size != other.size) {
                return false;
            }
            if (file == null) {
                if (other.file != null) {
                    return false;
                }
            } else if (!file.equals(other.file)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit size into an int and mixes in the file hash. For size 5 this gives
            // (5 + 31) * 31 = 1116, plus the file's hash code, or plus 0 when file is null.
            return ((int)(this.size ^ (this.size >>> 32)) + 0x1f) * 0x1f + ((this.file == null) ? 0 : this.file.hashCode());
        }

        @Override
        public String toString() {
            return "AssetDescriptor [file="+this.file+", size="+this.size+"]";
        }
    }

    private AlertDialog licenseDialog;

    private ProgressBar progressBar;
    private TextView statusText;
    private AlertDialog errorDialog;
    private ObbDownloader obbDownloader;

    /**
     * Shared between allAssetsPresent, which adds entries, and launchGame, which turns each entry
     * into an absolute OBB path. Being a set, rereading the manifest adds no duplicates.
     */
    private Collection<AssetDescriptor> assets = new HashSet<AssetDescriptor>();
    /**
     * Holds the last status handled by onStatusChanged, so repeated identical statuses are
     * dropped. It starts at the int default 0.
     */
    private int lastStatus;

    /**
     * Parses one entry per line, splitting at the first '/' and dropping the character just before
     * it. For "1234 /main.obb", index is 5, size becomes "1234" and file becomes "main.obb". A
     * line without '/' gives substring(0, -2), and a size that is not a number fails parseLong;
     * either exception ends the read and reaches the caller.
     */
    static void readManifest(Collection<AssetDescriptor> assets, Reader r)
        throws IOException
    {
        BufferedReader in = new BufferedReader(r);
        for (;;)
        {
            String line = in.readLine();
            if (line == null) break;
            line = line.trim();
            int index = line.indexOf('/');
            String size = line.substring(0, index-1);
            String file = line.substring(index+1);
            AssetDescriptor desc = new AssetDescriptor();
            desc.size = Long.parseLong(size);
            desc.file = new File(file);
            Log.i("g5launcher", desc.toString());
            assets.add(desc);
        }
    }

    /**
     * Lays out the progress bar and status text at absolute pixel positions from the display
     * metrics, scaled by densityDpi/240. It also builds the error dialog that onStatusChanged
     * shows for failure statuses.
     */
    private void setupProgressViews() {
        AbsoluteLayout view = getRootLayout();
        view.setBackgroundColor(0xa0000000);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Worked case for a 1080x1920 display at 480 dpi: width 540, height (1080/80)*480/240 =
        // 13*2 = 26, x 270, and y 1920*4/5 + 30*2 = 1596. The bar is centred horizontally, four
        // fifths down the screen.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
          metrics.widthPixels/2, ((metrics.widthPixels)/80)*metrics.densityDpi/240,
          metrics.widthPixels/4, (metrics.heightPixels*4/5+30*metrics.densityDpi/240)
        ));
        // This is only an initial range; onProgress replaces the max with the download's scaled
        // byte total.
        progressBar.setMax(1000);
        view.addView(progressBar);

        statusText = new TextView(this);
        // Same 1080x1920 at 480 dpi case: width 720, height 200, x 180, y 1536 - 150 = 1386. The
        // text therefore sits just above the bar and is centred.
        statusText.setLayoutParams(new AbsoluteLayout.LayoutParams(
          metrics.widthPixels*2/3, 100*metrics.densityDpi/240,
          metrics.widthPixels/6, (metrics.heightPixels*4/5-75*metrics.densityDpi/240)
        ));
        statusText.setTextColor(Color.WHITE);
        statusText.setShadowLayer(2.0f, 0, 0, Color.BLACK);
        statusText.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        view.addView(statusText);

        // Touching outside does not close the dialog, so only the back key (cancel) or OK can
        // dismiss it, and both end the activity.
        errorDialog = new AlertDialog.Builder(this).create();
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private LicenseChecker licenseChecker;

    // Placeholder salt; replace with your own 20 random bytes.
    private static final byte[] obfuscationSalt = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Prepares the dialog used by both negative license outcomes. Its default OK handler only
     * finishes; dontAllow replaces that button, while applicationError keeps it.
     */
    private void setupLicenseDialog() {
        AbsoluteLayout view = getRootLayout();
        view.setBackgroundColor(0xa0000000);
        licenseDialog = new AlertDialog.Builder(this).create();
        licenseDialog.setCanceledOnTouchOutside(false);
        licenseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        licenseDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    /**
     * Without the permission, this only requests it and returns. onRequestPermissionsResult, keyed
     * on the same request code, calls back here, so the views and downloader are created only once
     * the permission is granted.
     */
    private void startDownload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0x4B1D);
            return;
        }
        setupProgressViews();
        obbDownloader = new ObbDownloader(this);
        obbDownloader.start();
    }

    private void checkLicense() {
        // Each callback posts its work through runOnUiThread before touching dialogs or starting
        // activities. Only allow goes on to the launch-or-download choice.
        licenseChecker.checkAccess(new LicenseCheckerCallback() {

            @Override
            public void allow(int policyReason) {
                KDLauncherActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (allAssetsPresent()) {
                            launchGame();
                        } else {
                            startDownload();
                        }
                    }
                });
            }

            @Override
            public void dontAllow(final int type) {
                KDLauncherActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 291 is the licensing policy's RETRY reason
                        boolean retry = (type == 291);
                        // The guard keeps repeated callbacks from reconfiguring or re-showing a
                        // dialog that is already visible.
                        if (!licenseDialog.isShowing()) {
                            try {
                                int res = 0;
                                if (retry) {
                                    res = R.string.licensing_retry;
                                }
                                else {
                                    res = R.string.licensing_unlicensed;
                                }
                                licenseDialog.setMessage(KDLauncherActivity.this.getString(res));
                                // This replaces the finish-only handler from setupLicenseDialog.
                                // On a retry it calls checkLicense again and leaves the activity
                                // open; otherwise it follows the licensing URL and then finishes.
                                licenseDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                  new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        if (retry) {
                                            checkLicense();
                                        }
                                        else {
                                            licenseChecker.followLastLicensingUrl(getContext());
                                            finish();
                                        }
                                    }
                                });
                                licenseDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void applicationError(final int errorCode) {
                KDLauncherActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!licenseDialog.isShowing()) {
                            try {
                                // The licensing_error string is expected to contain a format slot
                                // for the integer error code. The button keeps the default
                                // handler, so OK finishes the activity.
                                String message = String.format(KDLauncherActivity.this.getString(R.string.licensing_error), errorCode);
                                licenseDialog.setMessage(message);
                                licenseDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

        });
    }

    /**
     * Builds an intent for the activity class named by the KD_LAUNCH_EXE config value and adds
     * each asset's absolute path under OBB_DIR as KD_OBB_PATH. It then starts that activity after
     * KD_LAUNCH_DELAY milliseconds, finishes this one, and suppresses the transition animation.
     */
    private void launchGame() {
        final Intent intent = new Intent();
        intent.setClassName(this, getConfigString("KD_LAUNCH_EXE"));
        for (AssetDescriptor asset: assets) {
            File assetFile = new File(new File(ObbDownloader.getObbDirectory(this)), asset.file.toString());
            intent.putExtra("KD_OBB_PATH", assetFile.getAbsolutePath());
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                Bundle bundle = intent.getExtras();
                if (bundle != null && !bundle.isEmpty()) {
                    System.out.println("Intent.extras = " + bundle);
                }
                startActivity(intent);
                finish();
                KDLauncherActivity.this.overridePendingTransition(0, 0);
            }
        }, getConfigLong("KD_LAUNCH_DELAY"));
        // Clearing the reference means neither onDestroy nor the back dialog interrupts or cancels
        // the downloader once launching is scheduled.
        obbDownloader = null;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onStatusChanged(final int status) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Because of this check, an unchanged status costs no view or dialog work.
                if (lastStatus == status) {
                    return;
                }
                lastStatus = status;
                statusText.setText(ObbDownloader.statusMessageId(status));
                String msg = getString(ObbDownloader.statusMessageId(status));
                Log.i("g5launcher", msg);
                boolean indeterminate;
                boolean visible = true;
                boolean dialogVisible;
                // The download status and codes 7, 8, 9, 12 and 14 show a determinate bar with no
                // dialog. The four failure statuses hide the layout and show the error dialog. Any
                // other status keeps the layout visible and shows an indeterminate bar.
                switch (status) {
                    case ObbDownloader.STATUS_DOWNLOADING:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 14:
                        dialogVisible = false;
                        indeterminate = false;
                        break;
                    // Completion hands off to launchGame and skips all view updates below.
                    case ObbDownloader.STATUS_COMPLETED:
                        launchGame();
                        return;
                    case ObbDownloader.STATUS_FAILED_UNLICENSED:
                    case ObbDownloader.STATUS_FAILED_FETCHING_URL:
                    case ObbDownloader.STATUS_FAILED_CANCELED:
                    case ObbDownloader.STATUS_FAILED:
                        // Failure states: hide the progress views and show the error dialog
                        dialogVisible = true;
                        visible = false;
                        indeterminate = false;
                        break;
                    default:
                        dialogVisible = false;
                        indeterminate = true;
                        break;
                }
                // The visibility is written only when it differs from the current one, and
                // likewise the dialog is only shown or dismissed when its state must change.
                // Failures from show or dismiss are printed, not thrown.
                int visibility = visible ? View.VISIBLE : View.GONE;
                if (getRootLayout().getVisibility() != visibility) {
                    getRootLayout().setVisibility(visibility);
                }
                if (errorDialog.isShowing() != dialogVisible) {
                    try {
                        if (dialogVisible) {
                            errorDialog.setMessage(msg);
                            errorDialog.show();
                        }
                        else {
                            errorDialog.dismiss();
                        }    
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    @Override
    public void onProgress(final long max, final long progress) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Both values are shifted right by 8 (divided by 256) so that large byte counts
                // fit the int progress API. For example, 3,000,000,000 bytes becomes 11,718,750.
                progressBar.setMax((int)(max >> 8));
                progressBar.setProgress((int)(progress >> 8));
            }
        });
    }

    /**
     * The same ".amzn" package-name test as onCreate selects the store policy handed to the base
     * activity.
     */
    @Override
    public LicensePolicy createPolicy() {
        if (getPackageName().contains(".amzn")) {
            return new AmazonPolicy(this);
        } else {
            return new GooglePolicy(this);
        }
    }

    /**
     * Reads the bundled fsExtra.manifest into assets. A read or parse failure is printed, and
     * checking continues with whatever entries were already added. It returns true only when every
     * entry passes ObbDownloader.isAssetValid with its expected size, so an empty set counts as
     * present.
     */
    boolean allAssetsPresent() {
        try (Reader in = new InputStreamReader(getAssets().open("fsExtra.manifest"))) {
            readManifest(this.assets, in);
        } catch (Exception e) {
            System.err.println(e);
        }
        for (AssetDescriptor asset: assets) {
            if (!ObbDownloader.isAssetValid(this, asset.file.toString(), asset.size, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Yes finishes without cancelling the download. No finishes and also cancels and drops any
     * running downloader. Cancel only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog closingDialog = new AlertDialog.Builder(this).create();
        closingDialog.setMessage(getString(R.string.text_close));

        closingDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        closingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                if (obbDownloader != null) {
                    obbDownloader.cancel();
                    obbDownloader = null;
                }
            }
        });
        closingDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        closingDialog.show();
    }

    /**
     * The RSA_KEY of the <package>.STORE_CONFIG meta-data (JSON), or the placeholder key.
     */
    static String readRsaKey(Context context) {
        String RSA_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                Object cfgObj = metaData.get(context.getPackageName() + ".STORE_CONFIG");
                if (cfgObj != null) {
                    String json = cfgObj.toString();
                    // A missing package, absent meta-data, invalid JSON or a missing RSA_KEY
                    // (getString throws) is caught below, leaving the default value to be
                    // returned.
                    JSONObject obj = new JSONObject(json);
                    String cfgKey = obj.getString("RSA_KEY");
                    if (cfgKey != null) {
                        RSA_KEY = cfgKey;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return RSA_KEY;
    }

    static LicenseChecker createLicenseChecker(Context context, String RSA_KEY) {
        // The device ID is used, with the package name, when building the license checker.
        String Id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new LicenseChecker(context,
                new com.google.android.c.a.l(context,
                  new AESObfuscator(obfuscationSalt, context.getPackageName(), Id)
                ), RSA_KEY);
    }

    /**
     * Chooses among three paths: launch at once when assets are present, run the license check
     * (which later launches or downloads), or fall through to startDownload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("g5launcher", "$Revision: 771513 $ $Date: 2019-03-18 15:38:38 +0200 (\u041f\u043d, 18 \u043c\u0430\u0440 2019) $");
        super.onCreate(savedInstanceState);
        if (getPackageName().contains(".amzn")) {
            if (allAssetsPresent()) {
                launchGame();
                return;
            }
        } else {
            String RSA_KEY = readRsaKey(this);

            // License checking only runs when the store config supplies a non-default key
            if (!RSA_KEY.equalsIgnoreCase("BASE64_PUBLIC_KEY_PLACEHOLDER")) {
                setupLicenseDialog();
                licenseChecker = createLicenseChecker(this, RSA_KEY);
                checkLicense();
                return;
            } else if (allAssetsPresent()){
                launchGame();
                return;
            }
        }
        // Reached on the Amazon path or the unlicensed path whenever an asset is missing or
        // invalid.
        startDownload();
    }

    /**
     * Stops any active downloader and releases the license checker's resources before the base
     * teardown runs.
     */
    @Override
    protected void onDestroy() {
        if (obbDownloader != null) {
            obbDownloader.interrupt();
        }
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Returning false stops the search key from opening search over the launcher.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored. Only the code used in startDownload is
        // handled here.
        if (requestCode != 0x4B1D) {
            return;
        }
        // On a grant, startDownload checks the permission again and this time proceeds.
        if (allGranted(grantResults)) {
            startDownload();
        }
        else {
            AlertDialog deniedPermission = new AlertDialog.Builder(this).create();
            // text_denied_permission is formatted with the activity title through a string format
            // slot.
            deniedPermission.setMessage(String.format(getString(R.string.text_denied_permission), getTitle()));
            // When a rationale is still allowed, dismissing the dialog calls startDownload, which
            // asks for the permission again. When it is not (the user chose not to be asked
            // again), every button and dismissal ends the activity, and the neutral button first
            // opens this app's system settings page.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                deniedPermission.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                deniedPermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startDownload();
                    }
                });
            }
            else {
                deniedPermission.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                deniedPermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                deniedPermission.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_button_app_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        finish();
                    }
                });
            }
            deniedPermission.show();
        }
    }
}
