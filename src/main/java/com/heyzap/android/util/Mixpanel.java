package com.heyzap.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.heyzap.android.model.CurrentUser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flushes Mixpanel events in a non-blocking manner.
 */
public class Mixpanel {
    /**
     * Events are queued in memory under the class lock. They are sent as one POST per flush on a
     * single background thread.
     */
    private static final String LOG_TAG = "Mixpanel";
    private static final String MIXPANEL_ENDPOINT = System.getProperty("heyzap.mixpanel.url", "http://api.mixpanel.com/track");

    private static final int DEFAULT_MAX_EVENTS_PER_REQUEST = 40;
    private static final int DEFAULT_FLUSH_RATE = 60 * 1000;
    private static final int DEFAULT_REQUEST_DELAY = 0;

    private static final int MAX_RETRY_COUNT = 5;
    private static final int MAX_EVENT_COUNT = 500; // Queue size above which new events are dropped.
    
    private static int maxEventsPerRequest = DEFAULT_MAX_EVENTS_PER_REQUEST;
    private static int flushRate = DEFAULT_FLUSH_RATE;
    private static int requestDelay = DEFAULT_REQUEST_DELAY;

    private static String apiKey;
    private static String deviceId = "unknown";
    private static String packageName = "unknown";
    private static String versionName = "unknown";
    private static String phoneCarrier = android.os.Build.BRAND;
    private static String phoneModel = android.os.Build.MODEL;
    private static String androidVersion = android.os.Build.VERSION.RELEASE;

    private static Timer timer;
    private static LinkedList<JSONObject> eventQueue = new LinkedList<JSONObject>();
    private static ExecutorService requestThread = Executors.newSingleThreadExecutor();

    /**
     * The standard device properties are put first, so caller properties with the same key, such
     * as "time" or "token", replace them.
     */
    private static JSONObject buildPropertyObject(AbstractMap<String, String> properties) {
        JSONObject propertiesObj = new JSONObject();

        try {
            propertiesObj.put("token", apiKey);
            // Whole seconds since the epoch, sent as a string.
            propertiesObj.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            propertiesObj.put("distinct_id", deviceId);
            propertiesObj.put("carrier", phoneCarrier);
            propertiesObj.put("model", phoneModel);
            propertiesObj.put("version", androidVersion);
            propertiesObj.put("package_name", packageName);
            propertiesObj.put("package_version", versionName);
            propertiesObj.put("registered", CurrentUser.isRegistered());
        } catch (JSONException e) {
        	// ignored, the remaining properties are still added
        }

        if (properties != null) {
            Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                try {
                    propertiesObj.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                	// key is missing or null, we drop this property
                }
            }
        }

        return propertiesObj;
    }

    /**
     * Drains the whole queue into one request, however large. maxEventsPerRequest only decides
     * when trackEvent calls flush.
     */
    public static void flush() {
        synchronized(Mixpanel.class) {
            // Generate the JSON data in the form Mixpanel expects
	        if (!eventQueue.isEmpty()) {
	    		JSONArray eventArray = new JSONArray();
	    		while (!eventQueue.isEmpty()) {
	    			eventArray.put(eventQueue.poll());
	    		}
	    		
                // The JSON array is Base64-encoded and sent form-encoded as data=... getBytes uses
                // the platform default charset.
                String data = Base64.encodeToString(eventArray.toString().getBytes(), Base64.DEFAULT);
                final String postData = new Uri.Builder().appendQueryParameter("data", data).build().getEncodedQuery();

                Log.d(LOG_TAG, "Flushing events.");
                
	            // Execute the request on another thread
	            requestThread.execute(new Runnable() {
	                public void run() {
	                	
	                	// We really want this data given to the server, so, maybe retry...
	                	int tries = 0;
	                	// The send runs before the counter check, so a failing batch is tried at
	                	// most 6 times, with no pause between tries. The batch is then dropped.
	                	while(!sendEventsToMixpanel(postData) && tries < MAX_RETRY_COUNT){
	                		tries++;
	                	}
	                	
	                    // The executor has a single thread, so this sleep spaces consecutive
	                    // batches. The default is 0.
	                    try { Thread.sleep(requestDelay); } catch (InterruptedException e) {}
	                }
	            }); 
	        }
        }
    }
    
    /**
     * Use this if you want to use the default settings.
     * @param registrationContext The Context that you're registering with. It's safe to pass your Application context here.
     * @param apiKey Your Mixpanel API key.
     */
    public static void register(Context registrationContext, String apiKey) {
    	// Uses the current static settings, which are the defaults unless changed.
    	Mixpanel.init(registrationContext, apiKey);
    }

    /**
     * Registers the api key with Mixpanel using the given settings.
     * @param registrationContext The Context that you're registering with. It's safe to pass your Application context here.
     * @param apiKey Your Mixpanel API key.
     * @param maxEventsPerRequest The max number of events that Mixpanel will send in each request.
     * @param flushRate The interval (in milliseconds) in which we will automatically flush the events.
     * @param requestDelay The duration (in milliseconds) to wait between each request.
     */
    public static void register(Context registrationContext, String apiKey, int maxEventsPerRequest, int flushRate, int requestDelay) {
        Log.d(LOG_TAG, "Registered and ready to handle events.");
        // Stored before init, so the setFlushRate call inside init uses the new rate.
        Mixpanel.maxEventsPerRequest = maxEventsPerRequest;
        Mixpanel.flushRate = flushRate;
        Mixpanel.requestDelay = requestDelay;
        init(registrationContext, apiKey);
    }

    /**
     * Set up mixpanel to start flushing events. It's ok to call this method multiple times.
     */
    private static void init(Context registrationContext, String apiKey) {
        // Each call replaces the API key and restarts the flush timer.
        synchronized(Mixpanel.class) {
        	Mixpanel.apiKey = apiKey;
    
                try {
                    String phoneType = Build.PRODUCT;
                    String androidId = Settings.Secure.getString(registrationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (phoneType != null && androidId != null) {
                        // The id looks like PRODUCT_ANDROIDID. It stays "unknown" if either value
                        // is null or the lookup throws.
                        deviceId = phoneType + "_" + androidId;
                    }
                } catch (Exception e) { }
    
                try {
                    packageName = registrationContext.getPackageName();
                    PackageInfo pi;
                    pi = registrationContext.getPackageManager().getPackageInfo(Mixpanel.packageName, 0);
                    if (pi.versionName != null) {
                        versionName = pi.versionName;
                    }
                } catch (Exception e) { }
    
                Mixpanel.setFlushRate(Mixpanel.flushRate);
        }
    }

    /**
     * Sends the encoded events off to Mixpanel.
     */
    private static boolean sendEventsToMixpanel(String postData) {
    	boolean wasSuccessful = false;
    	
        try {
            URL url = new URL(MIXPANEL_ENDPOINT);
            HttpURLConnection connection;

            connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoOutput(true);

                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(postData);
                out.flush();
                out.close();

                connection.getResponseCode(); // Wait for the server response; its value is not used.
                // Any HTTP status counts as success. Only an IOException makes the caller retry.
                wasSuccessful = true;
                Log.d(LOG_TAG, "Sent events to server.");

            } catch (IOException e) {
                // the request failed, the caller may retry
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
        	// could not open the connection
        }
        
        return wasSuccessful;
    }

    /**
     * Set the interval in which we will automatically flush the events.
     * @param flushRate The rate in milliseconds to wait in between flush calls.
     */
    public static void setFlushRate(int flushRate) {
        // Cancels any previous timer. A rate of 0 or less turns off automatic flushing. Otherwise
        // the first flush runs at once, then one every flushRate ms.
        Mixpanel.flushRate = flushRate;
        
        if (Mixpanel.timer != null) {
            Mixpanel.timer.cancel();
        }

        if (Mixpanel.flushRate > 0) {
        	timer = new Timer();
        	timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Mixpanel.flush();
				}
			}, 0, flushRate);
        }
    }

    /**
     * Set the maxium number of events to be sent per request to Mixpanel.
     * @param maxEventsPerRequest The number of events.
     */
    public static void setMaxEventsPerRequest(int maxEventsPerRequest) {
        Mixpanel.maxEventsPerRequest = maxEventsPerRequest;
        // Lowering the limit below the current queue size flushes right away.
        if (Mixpanel.eventQueue.size() >= Mixpanel.maxEventsPerRequest) {
            Mixpanel.flush();
        }
    }

    /**
     * Set how long requests should wait between requests.
     * @param requestDelay The number of milliseconds to wait between requests.
     */
    public static void setRequestDelay(int requestDelay) {
        Mixpanel.requestDelay = requestDelay;
    }

    /**
     * Track an event.
     * @param eventName The name of the event (e.g <code>Pressed Home Button</code>
     */
    public static void trackEvent(String eventName) {
    	trackEvent(eventName, null);
    }

    /**
     * Track an event, along with any additional properties.  
     * @param eventName The name of the event (e.g <code>Pressed Home Button</code>)
     * @param properties A map of the properties associated with this event.
     */
    public static void trackEvent(String eventName, AbstractMap<String, String> properties) {
        synchronized(Mixpanel.class) {
	        // Events are refused with an exception until register has set a non-null key.
	        if (apiKey == null) {
	        	throw new RuntimeException("You must call Mixpanel.register before calling trackEvent");
	        }
	
	        Log.d(LOG_TAG, "Tracking " + eventName + " event.");
	        
	        // If the flushing isn't working for some reason, we don't want to blow out the device memory
	        if(eventQueue.size() <= MAX_EVENT_COUNT){
		        try {
		        	JSONObject eventObj = new JSONObject();
		        	eventObj.put("event", eventName);
		        	eventObj.put("properties", buildPropertyObject(properties));
		        	
		            eventQueue.offer(eventObj);
		            // flush also locks Mixpanel.class. The lock is reentrant, so calling it here
		            // does not deadlock.
		            if (eventQueue.size() >= Mixpanel.maxEventsPerRequest) {
		                Mixpanel.flush();
		            }
		        } catch (JSONException e) {
		        	// we'll just drop the event at this point
		        } catch (OutOfMemoryError e){
		        	// On running out of memory, all queued events are dropped and pending requests
		        	// are abandoned with the old executor.
		        	eventQueue.clear();
		        	requestThread.shutdownNow(); // stop all requests and start a new request thread
		            requestThread = Executors.newSingleThreadExecutor();
		        }
	        }
    	}
    }
}
