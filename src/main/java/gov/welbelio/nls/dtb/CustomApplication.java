package gov.welbelio.nls.dtb;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.io.File;

/**
 * The application object. It keeps the one instance for code that has no context of its own, and
 * gives WorkManager its configuration, so WorkManager starts on its first use.
 */
public class CustomApplication extends Application implements Configuration.Provider {

    private static CustomApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /**
     * Clears every preference file, deletes the app's database (BaseDao's "nls-dtb.db") and
     * deletes the files and cache folders' contents. WorkManager's own database is kept, as it is
     * open.
     */
    public void clearApplicationData() {
        String[] prefs = new File(getApplicationInfo().dataDir, "shared_prefs").list();
        if (prefs != null) {
            for (String pref : prefs) {
                if (pref.endsWith(".xml")) {
                    getSharedPreferences(pref.substring(0, pref.length() - 4), MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        deleteDatabase("nls-dtb.db");
        deleteContents(getFilesDir());
        deleteContents(getCacheDir());
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }
}
