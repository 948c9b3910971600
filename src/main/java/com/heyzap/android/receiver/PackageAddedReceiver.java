/*
 * Handles a package-install broadcast. It records the new package locally, reports fresh installs
 * to the server, and passes the package name to HeyzapService through a binding that lasts for one
 * call.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapService;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;

public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data string has the form "package:a.b", and removing the scheme plus colon leaves
        // the bare package name "a.b".
        final String packageName = intent.getDataString().replaceFirst(intent.getScheme() + ":", "");
        
        final Context appContext = HeyzapApplication.getContext();
        
        com.heyzap.android.model.Package.packageAdded(packageName);
        
        // A reinstall over an existing package carries EXTRA_REPLACING true and is not reported as
        // a new install.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            HeyzapRestClient.post(appContext, "register_new_game_install", new HeyzapRequestParams("packageName", packageName));
        }
        
        // BIND_AUTO_CREATE creates the service if it isn't running. A binder of another type
        // throws ClassCastException, which is ignored, and the connection still unbinds itself
        // afterwards.
        appContext.bindService(new Intent(appContext, HeyzapService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    ((HeyzapService.ProcessWatcherBinder) service).packageAdded(packageName);
                } catch (ClassCastException e) {
                    // No-op
                }
                appContext.unbindService(this);
            }

            public void onServiceDisconnected(ComponentName className) {
                // No-op
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
