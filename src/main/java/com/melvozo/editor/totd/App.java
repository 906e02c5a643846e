package com.melvozo.editor.totd;

import android.app.Application;

import com.melvozo.editor.totd.util.HttpInitializer;

import java.io.File;

import rxhttp.wrapper.param.RxHttp;

/**
 * The application: keeps the process-wide instance, sets up HTTP and the account-service address.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static App getContext() {
        return instance;
    }

    /**
     * The app's Pictures folder, created on first use.
     */
    public String getPicturesPath() {
        // getExternalFilesDir returns null when external storage is unavailable; the folder then
        // goes under the internal files directory instead.
        File base = getExternalFilesDir(null);
        File dir = new File(base != null ? base : getFilesDir(), "Pictures");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance and getContext return this from here on; before onCreate they
        // return null.
        instance = this;
        HttpInitializer.init(this);
        // Relative request paths such as "api/feedback" resolve against this address.
        RxHttp.setDefaultDomain(getString(R.string.account_service));
    }
}
