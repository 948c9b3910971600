/*
 * Extends the library's JSON response handler with cache delivery, error reporting, loading
 * indicators and server-time tracking. Callers such as HeyzapRestClient first call setExtraData
 * with the url and params. When the handler is cacheable, successful bodies are stored in
 * RequestCache under the url and params.getCacheKey(). Cached replies arrive through
 * sendCacheResponseMessage as message code 23, and handleMessage routes them to onCacheSuccess or
 * onCacheFailure. The reporting paths share state: a callback that throws is reported with the url
 * and params, and every handler writes the shared static toast and serverTimeNow.
 */
package com.heyzap.android.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.util.RequestCache;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.loopj.android.airbrake.AirbrakeNotifier;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class HeyzapResponseHandler extends JsonHttpResponseHandler {
    /**
     * One toast is shared by all handlers, so a new message reuses it rather than creating
     * another.
     */
    private static Toast toast;
    /**
     * handleMessage checks for this code, then still passes the message on to the superclass.
     */
    private static final int RESPONSE_CACHE = 23;
    /**
     * Starts at the device clock in the static block below. After that, it holds the time from
     * whichever response was parsed last.
     */
    public static Time serverTimeNow = null;
    /**
     * Seconds. HeyzapRestClient treats the cache as stale when age() >= this value. With the
     * default of -1, any age of zero or more is stale, so the cached reply is delivered and a
     * network request still goes out.
     */
    private int maxCacheAge = -1;
    private boolean cacheable = false;
    private HeyzapRequestParams params;
    private String url;
    private boolean _showErrorMessage = true;
    private ProgressDialog loadingDialog;
    /**
     * A Handler exists only if the constructing thread has a Looper; replies are posted to that
     * thread's queue. Null selects the direct paths in postRunnable and sendMessage.
     */
    private final Handler replies = Looper.myLooper() != null ? new Handler() : null;

    static {
        serverTimeNow = new Time();
        serverTimeNow.setToNow();
    }

    public HeyzapResponseHandler() {

    }

    /**
     * loopj 1.4.4 only has a handler to post to when this was built on a looper thread; without
     * one the callback runs on the calling thread, as sendMessage does. Either way a callback that
     * throws is reported as handleMessage reports it.
     */
    @Override
    protected void postRunnable(final Runnable runnable) {
        // A null runnable stays null and is forwarded or skipped unchanged.
        Runnable guarded = runnable == null ? null : new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    reportError(t);
                }
            }
        };
        if (replies != null) {
            super.postRunnable(guarded);
        } else if (guarded != null) {
            guarded.run();
        }
    }

    /**
     * loopj 1.4.4's own handler holds this response handler only weakly, so replies still queued
     * for the looper were dropped once it was collected; a posted callback holds it until it runs.
     */
    @Override
    protected void sendMessage(final Message msg) {
        // Without a looper, or in synchronous mode, the superclass's own dispatch is kept.
        if (replies == null || getUseSynchronousMode()) {
            super.sendMessage(msg);
        } else if (!Thread.currentThread().isInterrupted()) {
            replies.post(new Runnable() {
                public void run() {
                    handleMessage(msg);
                }
            });
        }
    }

    public int getMaxCacheAge() {
        return maxCacheAge;
    }

    @Override
    public void handleMessage(Message msg) {
    	try{
	        // For a cache message, obj is null on a cache miss and a JSONObject on a hit.
	        if (msg.what == RESPONSE_CACHE) {
	            if (msg.obj == null) {
	                onCacheFailure();
	            } else {
	                onCacheSuccess((JSONObject) msg.obj);
	            }
	        }

	        super.handleMessage(msg);
    	}catch(Throwable t){
    		reportError(t);
    	}
    }

    /**
     * When Utils.isDev() is true, the rethrown RuntimeException escapes the catch in handleMessage
     * or postRunnable and reaches the caller's thread.
     */
    private void reportError(Throwable t) {
    		String paramString = "null";
    		if (params != null) {
    			paramString = params.toString();
    		}
    		Map<String, String> errorParams = new HashMap<String, String>();
    		// url is null if setExtraData was never called.
    		errorParams.put("http_client_url", url);
    		errorParams.put("http_client_params", paramString);
    		AirbrakeNotifier.notify(t, errorParams);
    		showErrorMessage("Something went wrong. Please try again later.");
    		
    		//If we're on the dev platform, we throw an exception here
    		if (Utils.isDev()) {
    			throw new RuntimeException(t);
    		}
    }

    public void onCacheFailure() {

    }

    public void onCacheSuccess(JSONObject response) {

    }

    @Override
    public void onFailure(Throwable error) {
        // In dev builds only ClientProtocolException is rethrown; every other error falls through
        // to the toast.
        if (Utils.isDev() && (error instanceof ClientProtocolException)) {
            throw new RuntimeException(error);
        }

        // setNotifyOnError(false) suppresses both the stack trace and the toast.
        if(_showErrorMessage) {
            error.printStackTrace();
            showErrorMessage("No internet connection");
        }
    }

    @Override
    public void onFinish() {
    	// This balances the incrementLoadingCount in onStart.
    	ActionBarView.decrementLoadingCount();
        if(loadingDialog != null) {
            try {
                // Any Throwable from dismiss is swallowed, so onFinish completes either way.
                loadingDialog.dismiss();
            } catch(Throwable e) {}
        }
    }

    @Override
    public void onStart() {
    	ActionBarView.incrementLoadingCount();
    }

    @Override
    public Object parseResponse(String responseBody) throws JSONException {
        Object obj = super.parseResponse(responseBody);

        if (obj instanceof JSONObject) {
            JSONObject response = ((JSONObject)obj);
            try {
                Time time = new Time();
                String serverTime = response.getString("server_time");
                // timezone from 2012-08-20T20:15:22-04:00 to 2012-08-20T20:15:22.000-04:00 as iso3339 requires milliseconds
                serverTime = serverTime.substring(0, 19) + ".000"+ serverTime.substring(19);
                time.parse3339(serverTime);
                serverTimeNow = time;
            } catch (JSONException e) {
                Time time = new Time();
                time.setToNow();
                serverTimeNow = time;
            }

            if(response.has("display_error_message")) {
                // parseResponse runs off the main thread, so the toast is posted to it.
                final String message = response.getString("display_error_message");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        showErrorMessage(message);
                    }
                });
            }
        }

        return obj;
    }

    public void sendCacheResponseMessage(JSONObject response) {
        // This goes through the sendMessage override, so a cached reply is delivered on the same
        // path as a network reply.
        sendMessage(obtainMessage(RESPONSE_CACHE, response));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        // The cache key is "" when no params were set.
        if (cacheable) {
        	String cacheKey = "";
        	if (params != null) {
        		cacheKey = params.getCacheKey();
        	}
            RequestCache.instance().insert(url, cacheKey, responseBody);
        }

        super.onSuccess(statusCode, headers, responseBody);
    }

    public void setCacheable(Boolean bool) {
        cacheable = bool;
    }

    public void setExtraData(String url, HeyzapRequestParams params) {
        this.params = params;
        this.url = url;
    }

    public HeyzapResponseHandler setLoadingText(Context ctx, String text) {
        try {
            // Shows an indeterminate, cancelable dialog with an empty title. If show throws,
            // loadingDialog keeps its previous value.
            loadingDialog = ProgressDialog.show(ctx, "", text, true, true);
        } catch(Throwable e) {}

        return this;
    }

    public HeyzapResponseHandler setMaxCacheAge(int seconds) {
        maxCacheAge = seconds;
        return this;
    }

    public HeyzapResponseHandler setNotifyOnError(boolean yesNo) {
        _showErrorMessage = yesNo;
        return this;
    }

    protected void showErrorMessage(String msg) {
        if(_showErrorMessage) {
            try {
            	if (toast == null) {
            		toast = Toast.makeText(HeyzapApplication.getContext(), msg, Toast.LENGTH_LONG);
            	} else {
            		toast.setText(msg);
            	}
            	// Cancelling and then showing restarts the shared toast so the new text is shown.
            	toast.cancel();
            	
                toast.show();
            } catch (Throwable e) {
            }
        }
    }
}
