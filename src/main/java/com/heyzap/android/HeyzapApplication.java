/*
 * Sets up process-wide state when the app starts. This covers a static handle to the application
 * context, a background looper thread for postAsync, crash and analytics reporting, and an
 * initialization task. That task loads the current user, launches the background service once, and
 * rebuilds installed-game info when it is missing or a day old.
 */
package com.heyzap.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.format.Time;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Package;
import com.heyzap.android.util.InitializationManager;
import com.heyzap.android.util.Mixpanel;
import com.heyzap.android.util.ThreadSafePackageManager;
import com.heyzap.android.util.Utils;
import com.loopj.android.airbrake.AirbrakeNotifier;

public class HeyzapApplication extends Application {
    public static final String HEYZAP_PACKAGE_NAME = "com.heyzap.android";
    private static HeyzapApplication instance;
    private static ThreadSafePackageManager packageManager;
    public static Handler asyncHandler;
    public static Time friendsTabLastRefresh = new Time();
    private static final String HEYZAP_AIRBRAKE_KEY = "YOUR_AIRBRAKE_API_KEY";
    private static final String HEYZAP_MIXPANEL_KEY = "YOUR_MIXPANEL_TOKEN";

    /**
     * Android creates one Application per process, so setting the static here lets getContext work
     * anywhere in the process.
     */
    public HeyzapApplication() {
        instance = this;
    }

    public static Context getContext() {

        return instance;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ThreadSafePackageManager getSafePackageManager() {
        if (packageManager == null) {
            packageManager = new ThreadSafePackageManager(getContext().getPackageManager());
        }
        return packageManager;
    }

    private void launchService() {
        Intent intent = new Intent();
        intent.setAction("com.heyzap.android.HeyzapService");
        startService(intent);
    }

    /**
     * asyncHandler is set by the looper thread started in onCreate, which may not have run yet;
     * until then the runnable runs at once on the caller's thread.
     */
    public static void postAsync(Runnable r) {
        if (asyncHandler != null) {
            asyncHandler.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void onCreate() {
        if (Utils.isDev()) {
            try {
                // NoClassDefFoundError is caught so platforms without StrictMode still start.
                StrictMode.enableDefaults();
            } catch (NoClassDefFoundError err) {
                //StrictMode is not available on this platform
            }

        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                asyncHandler = new Handler();
                Looper.loop();
            }
        }).start();

        String env;
        if (Utils.isDev()) {
            env = "development";
        } else {
            env = "production";
        }
        AirbrakeNotifier.register(this, HEYZAP_AIRBRAKE_KEY, env, true);
        Mixpanel.register(this, HEYZAP_MIXPANEL_KEY);
        Mixpanel.setMaxEventsPerRequest(1);
        Mixpanel.setRequestDelay(1500);
        Mixpanel.setFlushRate(0);
        InitializationManager.register(new Runnable() {
            // ranOnce limits the service launch and the notification type refresh to the first run
            // of this runnable; gamesPopulatedAt records when game info was last rebuilt.
            private boolean ranOnce = false;
            private long gamesPopulatedAt = 0;
            @Override
            public void run() {
                if (!CurrentUser.loaded())  {
                    CurrentUser.load();
                }
                if (!ranOnce) {
                    launchService();
                    HeyzapNotification.updateActiveNotificationTypes();
                    ranOnce = true;
                }
                // 1000*60*60*24 is 86,400,000 ms, one day, so info last built 25 hours ago is
                // rebuilt, while info built 2 hours ago is kept.
                if (!Package.installedGamesPopulated() || gamesPopulatedAt < System.currentTimeMillis() -  1000 * 60 * 60 * 24) {
                    Package.populateInstalledGameInfo();
                    gamesPopulatedAt = System.currentTimeMillis();
                }
            }
        });
        InitializationManager.load();
        super.onCreate();
    }
}
