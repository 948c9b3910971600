/*
 * Runs two background loops for the app: a process watcher that notices when the user switches
 * into a game and starts a check-in, and a notification poller that checks the server every 15
 * minutes until C2DM push registration succeeds. Both loops block while the screen is off and
 * resume when the user unlocks, driven by broadcast receivers registered in onStart. Bound clients
 * use ProcessWatcherBinder to turn the watcher on or off and to forward package-added events; the
 * popup_enabled preference sets its starting state.
 */
package com.heyzap.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.receiver.C2DMHandler;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.GameOverlayToast;

import java.util.List;

public class HeyzapService extends Service {

    /**
     * Returned from onBind; setGamePopupEnabled switches the watcher loop on or off.
     */
    public class ProcessWatcherBinder extends Binder {

        private PackageAddedListener packageAddedListener = null;


        public void packageAdded(String packageName) {
            if (packageAddedListener != null) {
                packageAddedListener.onPackageAdded(packageName);
            }
        }

        public void packageRemoved(String packageName) {
        }

        public void setGamePopupEnabled(boolean enabled) {
            if (enabled) {
                enableProcessWatcher();
            } else {
                disableProcessWatcher();
            }
        }

        public void setOnPackageAddedListener(PackageAddedListener packageAddedListener) {
            this.packageAddedListener = packageAddedListener;
        }

    }
    public static class PackageAddedListener {

        public void onPackageAdded(String packageName) {
        }

    }

    /**
     * Milliseconds the watcher sleeps between checks of the foreground task.
     */
    private static final int PROCESS_WATCHER_SLEEP = 1200;

    private boolean backgroundTasksPaused = false;
    private boolean processWatcherEnabled = false;
    private final IBinder processWatcherBinder = new ProcessWatcherBinder();
    private Thread processWatcherThread;
    private String previousTopMostPackage;

    private static String skipPopupPackage;

    private static ActivityManager activityManager;
    private final Object notificationWaiter = new Object();
    private Handler uiThreadHandler;

    /**
     * Written by the watcher thread on each pass and read through isHeyzapOnTop.
     */
    private static boolean heyzapOnTop = false;

    private void disableProcessWatcher() {
        this.processWatcherEnabled = false;
    }

    private void enableProcessWatcher() {
        // The watcher waits on its own Thread object, so notify must be called while holding that
        // same monitor to wake it; calling notify without it throws IllegalMonitorStateException.
        synchronized (processWatcherThread) {
            this.processWatcherEnabled = true;
            this.processWatcherThread.notify();
        }
    }

    private String getTopPackage() {
        // get top application
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }
        try {
            String topPackage = null;
            if (activityManager != null) {
                ActivityManager.RunningTaskInfo runningTaskInfo;
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                // Only the top task is requested; its base activity's package is used, and an
                // empty list, a task with nothing running, or a RuntimeException all yield null.
                if (runningTasks != null && runningTasks.size() == 1 && (runningTaskInfo = runningTasks.get(0)).numRunning > 0) {
                    topPackage = runningTaskInfo.baseActivity.getPackageName();
                }
            }
            return topPackage;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isHeyzapOnTop() {
        return heyzapOnTop;
    }
    private void launchPopup(final String packageName) {
        uiThreadHandler.post(new Runnable() {

            @Override
            public void run() {                
                // Runs on the handler made in onStart, so the check-in starts off the watcher
                // thread.
                final Game game = new Game(packageName);
                CheckinManager.instance().gameStarted(game);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return processWatcherBinder;
    }

    private void pauseProcessWatcher() {
        backgroundTasksPaused = true;
    }

    /**
     * The pause flag is cleared before both monitors are notified, so each waiting loop sees false
     * when it rechecks and moves on.
     */
    private void resumeProcessWatcher() {
        backgroundTasksPaused = false;
        synchronized (processWatcherThread) {
            processWatcherThread.notify();
        }
        synchronized (notificationWaiter) {
            notificationWaiter.notify();
        }
    }

    /**
     * The watcher clears this through the same method once the skipped package reaches the top.
     */
    public static void setSkipPopupForGame(String packageName) {
        synchronized (HeyzapService.class) {
            skipPopupPackage = packageName;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Recreated on every start request, before the early return, on the thread that delivers
        // onStart.
        uiThreadHandler = new Handler();

        Utils.createShortcut(this);

        // a later start request finds the threads and receivers below already running
        if (processWatcherThread != null) {
            return;
        }

        // Process watcher
        processWatcherThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(PROCESS_WATCHER_SLEEP);
                        synchronized (this) {
                            while ((!processWatcherEnabled) || backgroundTasksPaused) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                    String topPackage = getTopPackage();
                    heyzapOnTop = HeyzapApplication.HEYZAP_PACKAGE_NAME.equals(topPackage)? true: false;
                    // When Heyzap is in front, previousTopMostPackage is left unchanged, so game
                    // A, then Heyzap, then A again gives no popup, while A then game B does. The
                    // first package seen only seeds previousTopMostPackage.
                    if (topPackage != null && !topPackage.equals(HeyzapApplication.HEYZAP_PACKAGE_NAME)) {
                        // slate for popup?
                        boolean launchPopup;
                        launchPopup = previousTopMostPackage != null && !topPackage.equals(previousTopMostPackage);
                        launchPopup = launchPopup && Package.packageIsGame(topPackage);
                        launchPopup = launchPopup && !topPackage.equals(HeyzapService.skipPopupPackage);
                        if (launchPopup) {
                            launchPopup(topPackage);
                        }
                        // The skip covers one arrival of that package: once it reaches the top it
                        // is cleared, so a later switch into it can show a popup.
                        if (topPackage.equals(HeyzapService.skipPopupPackage)) {
                            setSkipPopupForGame(null);
                        }
                        previousTopMostPackage = topPackage;
                    }
                    // The overlay is hidden whenever the foreground package is not a game or
                    // cannot be read.
                    if (topPackage == null || !Package.packageIsGame(topPackage)) {
                        GameOverlayToast.hideOldPopup();
                    }
                }
            }
        };
        processWatcherThread.setPriority(Thread.MIN_PRIORITY);
        processWatcherThread.start();

        // periodic notification check, until C2DM is registered
        Thread notificationThread = new Thread(null, new Runnable() {
            public void run() {

                // Tried once at start, then again after each 15-minute wait (900000 ms); the loop
                // ends once registration is reported, so polling only runs until push is
                // available.
                tryC2DM();

                while (true) {
                    synchronized (notificationWaiter) {
                        try {
                            // We want to allow the thread to run even after
                            // sleep, so add a listener
                            // to check if we're paused
                            notificationWaiter.wait(900000); // 15 minutes
                            while (backgroundTasksPaused) {
                                notificationWaiter.wait();
                            }

                        } catch (Exception e) {
                        }
                    }
                    if (tryC2DM()) {
                        break;
                    }

                    /**
                     * Check if there are notifications
                     */
                    HeyzapNotification.checkNotifications(HeyzapService.this);
                }
            }
        }, "AlarmService_Service");
        notificationThread.start();

        // Marks the package named in the "packageName" extra as SDK-enabled; intents without that
        // extra are ignored.
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    String pkgName = data.getString("packageName");
                    if (pkgName != null) {
                        Package pkg = new Package(pkgName);
                        pkg.setSdkEnabled(true);
                    }
                }
            }

        }, new IntentFilter("com.heyzap.android.enableSDK"));

        registerReceiver(new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                pauseProcessWatcher();
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        registerReceiver(new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                resumeProcessWatcher();
            }
        }, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // preload contacts and apply the popup preference in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The saved popup_enabled preference, which defaults to true, sets the watcher's
                // starting state; this runs off the main thread together with the contact preload.
                ContactCache.preload();
                if (PrefsUtils.getPrefs().getBoolean("popup_enabled", true)) {
                    enableProcessWatcher();
                } else {
                    disableProcessWatcher();
                }
            }
        }).start();
    }

    /**
     * Returns true when already registered; otherwise it starts registration and returns false, so
     * callers retry on their next pass.
     */
    private boolean tryC2DM() {
        // c2dm
        if (C2DMHandler.isRegistered()) {
            return true;
        } else {
            C2DMHandler.register();
            return false;
        }
    }
}
