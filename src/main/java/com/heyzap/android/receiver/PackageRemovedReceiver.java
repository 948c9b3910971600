/*
 * Handles a package-removal broadcast. It updates the local package record on a background thread
 * and passes the package name to HeyzapService through a binding that lasts for one call.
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

public class PackageRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Same parsing as for installs: removing the "package:" scheme prefix leaves the package
        // name.
        final String packageName = intent.getDataString().replaceFirst(intent.getScheme() + ":", "");
        
        // Runs the model update off the broadcast thread, and onReceive returns without waiting
        // for it.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                com.heyzap.android.model.Package.packageRemoved(packageName);
            }
        }).start();
        
        final Context appContext = HeyzapApplication.getContext();
        // The connection unbinds itself once the name is passed on, so the binding serves this one
        // call.
        appContext.bindService(new Intent(appContext, HeyzapService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                ((HeyzapService.ProcessWatcherBinder) service).packageRemoved(packageName);
                appContext.unbindService(this);
            }

            public void onServiceDisconnected(ComponentName className) {
              // No-op
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
