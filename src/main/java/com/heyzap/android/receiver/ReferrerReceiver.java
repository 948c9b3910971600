/*
 * Takes the referrer extra from an install broadcast, URL-decodes it, saves it on CurrentUser and
 * reports it to the server's register_install endpoint.
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = null;
        try {
            // A missing extra, or malformed percent escapes (IllegalArgumentException), leave the
            // referrer null, so nothing is stored or sent.
            if (intent.getStringExtra("referrer") != null) {
                // URLDecoder.decode without a charset uses the platform default encoding, and it
                // turns "+" into a space.
                referrer = URLDecoder.decode(intent.getStringExtra("referrer"));
            }
        } catch (IllegalArgumentException e) {}
        if (referrer != null) {
            CurrentUser.setReferrer(referrer);
            
            HeyzapRequestParams requestParams = new HeyzapRequestParams();
            requestParams.put("referrer", referrer);
            // A bare HeyzapResponseHandler is passed, so the reply is not inspected here.
            HeyzapRestClient.post(null, "register_install", requestParams, new HeyzapResponseHandler());
        }
    }
}
