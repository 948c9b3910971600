package com.heyzap.android.net;

import android.content.Context;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.util.CachedResponse;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.RequestCache;
import com.heyzap.android.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class HeyzapRestClient {
  private static AsyncHttpClient client = new AsyncHttpClient();
  private static ThreadPoolExecutor cacheThreadPool;
  private final static String BASE_URL = System.getProperty("heyzap.api.url", "https://api.example/in_game_api/v1_mobile/");
  private static final int RESPONSE_CACHE = 23;
  
  private final static String USER_AGENT = "Sample Android Client";
  
  static {
      // Cache lookups run on their own five threads so they stay off the caller's thread. HTTP
      // runs on the client's separate five-thread pool.
      cacheThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(5);
	  // The application context must already be set when this class is first loaded.
	  client.setCookieStore(new HeyzapPersistentCookieStore(HeyzapApplication.getContext()));
	  client.setThreadPool((ThreadPoolExecutor)Executors.newFixedThreadPool(5));
  }
  
  public static void cancelRequests(Context c){
	  client.cancelRequests(c, true);
  }
  
  public static void get(Context context, String url, HeyzapRequestParams params) {
  	get(context, url, params, null);
  }
  
  /**
   * With a handler, the response may be served from the cache, and successful responses are
   * stored. With a null handler, nothing is cached and the request is always sent.
   */
  public static void get(final Context context, final String url, final HeyzapRequestParams params, final HeyzapResponseHandler responseHandler) {
    Logger.debug("HeyzapRestClient GET request: " + url + " " + String.valueOf(params));
    Logger.log(url, params);
    
    //Set the extra data on the handler
    if (responseHandler != null) {
      responseHandler.setExtraData(url, params);
      responseHandler.setCacheable(true);
    }
    
    //This will be a runnable that will run and eventually execute the request
  	Runnable runnable = new Runnable() {
  		public void run() {
  			//Set up random useful params
  			HeyzapRequestParams finalParams = augmentParams(params);
  			
	        //Check the cached response. Returns true if we should continue with the request
  			boolean shouldExecuteAsyncRequest = tryCachedResponse(url, finalParams, responseHandler);
	        
	        //Then if we should make a request, we execute the request
	        if (shouldExecuteAsyncRequest) {
	        	client.get(context, getAbsoluteUrl(url), finalParams, responseHandler != null ? responseHandler : new AsyncHttpResponseHandler());
	        }
  		}
  	};
  	
    //Run it on the cache thread pool
    cacheThreadPool.execute(runnable);
  }
  
  public static void get(Context context, String url, HeyzapResponseHandler responseHandler) {
    get(context, url, null, responseHandler);
  }
  
  public static void post(Context context, String url, HeyzapRequestParams params) {
	  post(context, url, params, null);
  }

  /**
   * POST skips the cache and is sent from the caller's thread.
   */
  public static void post(Context context, String url, HeyzapRequestParams params, HeyzapResponseHandler responseHandler) {
    Logger.debug("HeyzapRestClient POST request: " + url + " " + String.valueOf(params));
    if (responseHandler != null){
      responseHandler.setExtraData(url, params);
    }

    client.post(context, getAbsoluteUrl(url), augmentParams(params), responseHandler != null ? responseHandler : new AsyncHttpResponseHandler());
  }

  public static void post(Context context, String url, HeyzapResponseHandler responseHandler) {
    post(context, url, null, responseHandler);
  }

  private static String getAbsoluteUrl(String relativeUrl) {
    // Plain concatenation, so relative paths must not start with "/".
    return BASE_URL + relativeUrl;
  }
  
  /**
   * A non-null params object is modified and returned, so the caller's params gain these keys.
   */
  private static HeyzapRequestParams augmentParams(HeyzapRequestParams params) {
	  if (params == null) {
		  params = new HeyzapRequestParams();
	  }
	  
	//Add in all of our params automatically
	  params.put("device_id", Utils.getDeviceId());
	  params.put("package_version", String.valueOf(Utils.getVersionCode()));
	  Locale currentLocale = Locale.getDefault();
	  // getISO3Country and getISO3Language throw MissingResourceException when the locale has no
	  // three-letter code.
	  params.put("country_code", currentLocale.getISO3Country());
	  params.put("language_code", currentLocale.getISO3Language());
	  params.put("platform", "android");
	  params.put("non_platform_games", "1");
	  
	  return params;
  }
  
  /**
   *	Sends any cached response (or null) to the responseHandler as a cache message.
   *	Returns true if the caller needs to execute another request.
   */
  private static boolean tryCachedResponse(String url, HeyzapRequestParams params, HeyzapResponseHandler responseHandler) {
      //Try to get a cached response
      CachedResponse cachedResponse = RequestCache.instance().find(url, params.getCacheKey());
      
      //If we have a response handler, pass the cached response on to it
      if (responseHandler != null){
    	  //If we dont have a cached response, the response is null
    	  //otherwise we try to pull the JSONObject out of cached
    	  JSONObject respObject = null;
    	  if (cachedResponse != null){
    		  respObject = cachedResponse.response();
    	  }
    	  
    	  //Send the cached message
      	  responseHandler.sendCacheResponseMessage(respObject);

      	  //If the cache is old then dispatch another async request
      	  if (cachedResponse == null || cachedResponse.age() >= responseHandler.getMaxCacheAge()) {
      		  return true;
      	  }
        }else{
      	  return true;
        }
        
        // A fresh cached response means no request is sent, so onStart and onFinish do not run.
        return false;
  }
}
