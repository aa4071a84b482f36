package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsoluteLayout;

/**
 * The launcher's base: an AbsoluteLayout as the content view, a handler on the main looper, the
 * settings that the application's meta-data gives, and the permission result check.
 */
public class BaseActivity extends Activity {

    protected final Handler handler = new Handler(Looper.getMainLooper());

    private AbsoluteLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new AbsoluteLayout(this);
        setContentView(rootLayout);
    }

    public AbsoluteLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * The application's meta-data value of that name, or null when there is none.
     */
    static Object getConfig(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getConfigString(String name) {
        Object value = getConfig(this, name);
        return value == null ? null : value.toString();
    }

    /**
     * A missing or non-numeric setting gives 0.
     */
    public long getConfigLong(String name) {
        Object value = getConfig(this, name);
        return value instanceof Number ? ((Number)value).longValue() : 0;
    }

    /**
     * True when there is at least one result and every one is a grant.
     */
    public boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result: grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
