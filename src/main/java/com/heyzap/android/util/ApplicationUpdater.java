/*
 * Asks the server for the latest version code when constructed. If that code is newer than the
 * installed one, it queues an update dialog and shows it on the activity. The dialog appears at
 * most once per five days, using a seconds timestamp in its own preferences file. destroy() drops
 * the activity so a late reply shows nothing.
 */
package com.heyzap.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.dialog.UpdateVersionDialog;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUpdater {
    private static final String PREFS_NAME = "AppUpdateDialogTime";
    private Activity activity;

    public ApplicationUpdater(Activity activity) {
        this.activity = activity;
        
        HeyzapRestClient.get(this.activity, "latest_version", new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply without version_code leaves -1, which fails the newer-version check
                // whenever the installed code is non-negative.
                int versionCode = -1;
                try {
                    versionCode = response.getInt("version_code");
                } catch (JSONException e) {
                    // This is ok, just means we weren't returned a versionCode
                }

                // The checks run in this order, so timeForAnotherDialog(), which records the show
                // time, runs only when an activity is present and a newer version exists.
                if ((ApplicationUpdater.this.activity != null) && (versionCode > Utils.getVersionCode()) && timeForAnotherDialog()) {
                    DialogQueue.instance().add(new DialogQueue.FutureDialog() {
                        @Override public Dialog build(Context context) {
                            return new UpdateVersionDialog(context);
                        }
                    });
                    DialogQueue.instance().showDialogs(ApplicationUpdater.this.activity);                 
                }
            }
        }.setNotifyOnError(false));
    }
    
    private long getDialogShowTime() {
        return HeyzapApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("time", -1);
    }
    
    private void setDialogShowTimeToNow() {
        // Stored in seconds rather than milliseconds, matching the comparison in
        // timeForAnotherDialog().
        long sec = System.currentTimeMillis() / 1000;
        HeyzapApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong("time", sec)
            .commit();
    }
    
    /**
     * Returning true also records now as the show time. E.g. after a dialog at second 1,000,000,
     * the next one is allowed only after second 1,432,000, since five days are 432,000 seconds.
     */
    private boolean timeForAnotherDialog() {
        long lastTime = getDialogShowTime();
        // Dialog flag hasn't been set before
        if (lastTime == -1) {
            setDialogShowTimeToNow();
            return true;
        }
        
        long timeSince = (System.currentTimeMillis() / 1000) - lastTime;
        
        // Only show this dialog if it hasn't been shown in five days
        long fiveDays = 60 * 60 * 24 * 5;
        if (timeSince > fiveDays) {
            setDialogShowTimeToNow();
            return true;
        }
        
        return false;
    }
    
    /**
     * Any server reply that arrives after this finds a null activity and shows no dialog.
     */
    public void destroy() {
        this.activity = null;
    }
}
