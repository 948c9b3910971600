/*
 * Registers the device for Google C2DM push and then with the Heyzap server, and reacts to the
 * broadcasts Google sends back. Two values are cached in static fields and stored in one
 * preferences file: the Google registration id and the handle the server returns, each read as the
 * sentinel "undefined" when absent. register() does the steps in order: with no Google id it asks
 * Google for one, and when a REGISTRATION broadcast delivers the id, handleRegistration() stores
 * it and posts it to the server, whose reply sets the handle. An unregistered broadcast resets the
 * Google id and asks the server to drop the handle, while a RECEIVE broadcast only triggers a
 * notification check.
 */
package com.heyzap.android.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;

import org.json.JSONObject;

public class C2DMHandler extends BroadcastReceiver {
    
    /**
     * Sent as device_type with each server registration.
     */
    private static final String C2DM_DEVICE_TYPE = "android";
    /**
     * Preferences file that holds both the Google id and the server handle.
     */
    private static final String C2DM_PREFERENCE = "com.google.android.c2dm";
    private static final String HEYZAP_C2DM_PREF = "heyzap_c2dm_registration";
    private static final String HEYZAP_C2DM_HANDLE = "heyzap_c2dm_handle_v2";
    private static final String C2DM_ACCOUNT_EMAIL = "push-sender@mail.example";
    
    /**
     * Lazily loaded caches of the two stored values: null means not yet read, and "undefined"
     * means read but absent. The setters update these before the preference write, so readers see
     * a new value at once.
     */
    private static String googleRegistration;
    private static String heyzapRegistration;
    
    /**
     * Reads the preference only on the first call and returns the cached value afterwards, so only
     * writes made through setGoogleRegistration() are seen later.
     */
    private static String getGoogleRegistration() {
        if (googleRegistration == null) {
            Context context = HeyzapApplication.getContext();
            SharedPreferences prefs = context.getSharedPreferences(C2DM_PREFERENCE, Context.MODE_PRIVATE);
            googleRegistration = prefs.getString(HEYZAP_C2DM_PREF, "undefined");
        }
        return googleRegistration;
    }
    
    private static String getHeyzapRegistration() {
        if (heyzapRegistration == null) {
            Context context = HeyzapApplication.getContext();
            SharedPreferences prefs = context.getSharedPreferences(C2DM_PREFERENCE, Context.MODE_PRIVATE);
            heyzapRegistration = prefs.getString(HEYZAP_C2DM_HANDLE, "undefined");
        }
        return heyzapRegistration;
    }

    /**
     * The push payload is not read; any message only prompts a notification check.
     */
    private void handleMessage(Context context, Intent intent) {
        HeyzapNotification.checkNotifications(context);
    }

    /**
     * A broadcast carrying an error is ignored and leaves the stored values as they were.
     * Otherwise an unregistered extra takes precedence over a registration_id, and with neither
     * extra nothing happens.
     */
    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        if (error == null) {
            if (unregistered != null) {
                // The Google id is dead too: register() then asks Google for a new one.
                setGoogleRegistration("undefined");
                heyzapUnregistration();
            } else if (registrationId != null) {
                setGoogleRegistration(registrationId);
                heyzapRegistration();
            }
        }
    }
    
    /**
     * Posts the stored Google id to the server. Only a reply whose status field is 200 stores the
     * returned handle; any other reply or a JSON error leaves the handle "undefined", so a later
     * register() call tries again.
     */
    private static void heyzapRegistration() {
        String deviceToken = getGoogleRegistration();
        
        if (deviceToken.equals("undefined")) {
            // Google registration didn't go through
            return;
        }
        
        HeyzapRequestParams requestParams = new HeyzapRequestParams();
        requestParams.put("registration_id", deviceToken);
        requestParams.put("device_type", C2DM_DEVICE_TYPE);
        HeyzapRestClient.post(null, "register_device", requestParams, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        setHeyzapRegistration(response.getString("registration_handle"));
                    }
                } catch (Exception e) {}
            }
        });
    }
    
    /**
     * Asks the server to forget the stored handle, and skips the request when no handle is stored.
     */
    private static void heyzapUnregistration() {
        String handle = getHeyzapRegistration();
        
        if (handle.equals("undefined")) {
            // Heyzap registration didn't go through
            return;
        }
        
        HeyzapRequestParams requestParams = new HeyzapRequestParams();
        requestParams.put("id", handle);
        HeyzapRestClient.post(null, "unregister_device", requestParams, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // The cached handle reads "undefined" at once, and this edit removes it
                        // from preferences.
                        setHeyzapRegistration(null);
                    }
                } catch (Exception e) {}
            }
        });
    }
    
    /**
     * True only when both the Google id and the server handle are stored.
     */
    public static boolean isRegistered() {
        if (isRegisteredGoogle() && isRegisteredHeyzap()) {
            return true;
        }
        return false;
    }
    
    private static boolean isRegisteredGoogle() {
        if (!getGoogleRegistration().equals("undefined")) {
            return true;
        }
        return false;
    }
    
    private static boolean isRegisteredHeyzap() {
        if (!getHeyzapRegistration().equals("undefined")) {
            return true;
        }
        return false;
    }

    /**
     * Takes one step per call. A device with no Google id only requests one, and the server step
     * then follows from the REGISTRATION broadcast. A device that already has both values does
     * nothing.
     */
    public static void register() {
        if (!isRegisteredGoogle()) {
            sendRegistration();
        } else if (!isRegisteredHeyzap()) {
            Logger.log("Google notification registration done. Do Heyzap");
            heyzapRegistration();
        }
    }

    /**
     * Starts the C2DM registration service, returning early if an id is already stored. The "app"
     * extra is a PendingIntent that identifies this app. A SecurityException from startService is
     * swallowed, so the id simply stays "undefined".
     */
    public static void sendRegistration() {
        if (!getGoogleRegistration().equals("undefined")) {
            return;
        }
        
        try {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(HeyzapApplication.getContext(), 0, new Intent(), 0)); // boilerplate
            registrationIntent.putExtra("sender", C2DM_ACCOUNT_EMAIL);
            HeyzapApplication.getContext().startService(registrationIntent);
        } catch (SecurityException e) {
            // no-op
        }
    }

    /**
     * Updates the cache first, then writes the preference through PrefsUtils.AsyncEditor.
     */
    private static void setGoogleRegistration(final String googleReg) {
        googleRegistration = googleReg;
        new PrefsUtils.AsyncEditor(C2DM_PREFERENCE) {
            @Override public void edit(SharedPreferences.Editor editor) { editor.putString(HEYZAP_C2DM_PREF, googleReg); }
        }.commit();
    }
    
    /**
     * Null clears the handle: the cache becomes "undefined" and the key is removed rather than
     * stored.
     */
    private static void setHeyzapRegistration(final String heyzapReg) {
        heyzapRegistration = heyzapReg == null ? "undefined" : heyzapReg;
        new PrefsUtils.AsyncEditor(C2DM_PREFERENCE) {
            @Override public void edit(SharedPreferences.Editor editor) {
                if (heyzapReg == null) {
                    editor.remove(HEYZAP_C2DM_HANDLE);
                } else {
                    editor.putString(HEYZAP_C2DM_HANDLE, heyzapReg);
                }
            }
        }.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            Logger.log("Handle Google Notification Registration");
            handleRegistration(intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            Logger.log("Handle Notification Message");
            handleMessage(context, intent);
        }
    }
}
