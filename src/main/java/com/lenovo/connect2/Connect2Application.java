/*
 * Application entry point that, on each process start, writes missing preference defaults and
 * keeps the WebView "Web Data" file removed. onCreate runs loadDefaults, which sets the id,
 * download folder and name only when absent and refreshes the stored version. It then runs
 * monitorWebDataDb, which deletes the file and watches its folder so the file is deleted again
 * after every change. Activities reach the shared CoreContext through getCoreContext.
 */
package com.lenovo.connect2;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;

import com.lenovo.connect2.core.Config_;
import com.lenovo.connect2.core.CoreContext;
import com.lenovo.connect2.media.MediaStoreManager;
import com.lenovo.connect2.util.LocalLog;
import com.lenovo.connect2.util.Path;

import java.io.File;
import java.util.UUID;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EApplication
public class Connect2Application extends Application {
    private static final String TAG = "Connect2Application";

    @Pref
    Config_ config;

    @Bean
    CoreContext coreContext;

    @Bean
    MediaStoreManager manager;

    /**
     * Kept in a field so the watcher stays referenced; a FileObserver that is garbage collected
     * stops delivering events.
     */
    FileObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();

        loadDefaults();
        monitorWebDataDb();
    }

    private void loadDefaults() {
        if (!config.id().exists()) {
            // Removing the dashes from a random UUID leaves a 32-character hex id; the exists
            // check means it is created once and then reused on every start.
            String id = UUID.randomUUID().toString().replace("-", "");
            config.id().put(id);
        }

        if (!config.defaultDirectory().exists()) {
            String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            // The default target is the public Downloads folder plus connect2, the same folder the
            // main screen's open-folder dialog names.
            config.defaultDirectory().put(Path.combine(directory, "connect2"));
        }

        if (!config.name().exists()) {
            config.name().put(Build.MODEL);
        }

        try {
            if (getPackageManager() != null) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Unlike the other entries this one is overwritten on every start, so the stored
                // version follows the installed package.
                config.version().put(info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LocalLog.e(TAG, "Unable to get package version");
        }
    }

    private void monitorWebDataDb() {
        final File appWebViewFolder = new File(getApplicationInfo().dataDir, "app_webview");
        final File webdata = new File(appWebViewFolder, "Web Data");

        if (webdata.isFile() && !webdata.delete()) {
            LocalLog.e(TAG, "Failed to delete Web Data");
        }

        if (appWebViewFolder.exists() || appWebViewFolder.mkdir()) {
            // Delete the WebView "Web Data" file whenever something changes in the folder
            observer = new FileObserver(appWebViewFolder.getAbsolutePath()) {
                @Override
                public void onEvent(int event, String path) {
                    // Deleting the file raises another event in the same folder, but isFile is
                    // then false, so the handler does not loop.
                    if (webdata.isFile() && !webdata.delete()) {
                        LocalLog.d(TAG, "Unable to delete Web Data");
                    }
                }
            };

            observer.startWatching();
        } else {
            LocalLog.e(TAG, "app_webview doesn't exist and failed to create it, then we cannot monitor it");
        }
    }

    public CoreContext getCoreContext() {
        return coreContext;
    }
}
