/*
 * Keeps the signed-in user as a process-wide singleton and persists related settings in the "User"
 * preferences. load first restores the user from the cached JSON profile, then requests fresh data
 * from the server. setFromJson replaces the singleton, updates the action bar's notification count
 * and notifies every registered UserChangedListener. Instance counters mark the object dirty when
 * they change locally. Share defaults, the referrer and the rate-dialog flag are written through
 * asynchronous preference edits.
 */
package com.heyzap.android.model;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.receiver.C2DMHandler;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.ActionBarView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CurrentUser extends User {
	private static final String PREFS_NAME = "User";
	private static CurrentUser currentUser;
	/**
	 * Set true once any profile has been parsed, including an unregistered one, so loaded() can be
	 * true while get() returns null.
	 */
	private static boolean loaded = false;
	/**
	 * Listeners are notified in registration order by onUserChanged; registering the same listener
	 * twice makes it fire twice.
	 */
	private static List<UserChangedListener> userChangedListeners = new LinkedList<UserChangedListener>();
	private static Bitmap localProfileIcon;
	
	private Map<String, Integer> analyticsCounts;
	private Boolean facebookConnected = false;
	private Boolean twitterConnected = false;
	private Set<String> autoCheckinPackages;
	
	private boolean dirty;
	private int unreadNotificationCount = 0;
	
	/**
	 * The facebook_connected, twitter_connected and new_notifications keys are required in
	 * addition to what User reads. Constructing an instance also sets the static loaded flag.
	 */
	public CurrentUser(JSONObject data) throws JSONException {
		super(data);
		
		this.dirty = false;
		
		this.facebookConnected = data.getBoolean("facebook_connected");
		this.twitterConnected = data.getBoolean("twitter_connected");
		this.unreadNotificationCount = data.getInt("new_notifications");
		
		CurrentUser.loaded = true;
	}
	
	/**
	 * Also resets the action bar's notification count to 0 at once.
	 */
	public void clearUnreadNotificationCount() {
		this.unreadNotificationCount = 0;
		this.dirty = true;
		
		ActionBarView.setNotificationCount(0);
	}
	
	public void decrementFollowing() {
		this.followingCount -= 1;
		this.dirty = true;
	}
	
	/**
	 * Synchronized on this instance, and creates the map on first use. A missing key starts at 0,
	 * so a first call with amount 1 returns 1; the new total is both stored and returned.
	 */
	public int getAndIncrementAnalyticsCount(String key, int amount) {
		synchronized(this) {
			if (this.analyticsCounts == null) {
				this.analyticsCounts = new HashMap<String, Integer>();
			}
			
			Integer count = this.analyticsCounts.get(key);
			
			if (count == null) {
				count = 0;
			}
			
			count += amount;
			
			this.analyticsCounts.put(key, count);
			return count;
		}
	}

	public static CurrentUser get() {
		return currentUser;
	}
	
	public static String getCachedProfile() {
		return PrefsUtils.getPrefs(PREFS_NAME).getString("user", null);
	}
	
	public static Bitmap getLocalProfileIcon() {
		return CurrentUser.localProfileIcon;
	}
	
	public static String getReferrer() {
		return PrefsUtils.getPrefs(PREFS_NAME).getString("user_referrer", "");
	}
	
	public int getUnreadNotificationCount() {
		return this.unreadNotificationCount;
	}
	
	public void incrementBadges() {
		this.badgesCount += 1;
		this.dirty = true;
	}
	
	public void incrementCheckins() {
	  this.checkinsCount += 1;
	  this.dirty = true;
	}
	
	public void incrementFollowing() {
		this.incrementFollowing(1);
	}
	
  /**
   * Adds amount to the following count.
   */
  public void incrementFollowing(int amount) {
		this.followingCount += amount;
		this.dirty = true;
	}
  
  public boolean isDirty() {
  	return this.dirty;
  }
	
  public boolean isFacebookConnected() { return this.facebookConnected; }
	
  public static boolean isRegistered() {
		return (currentUser != null) ? true : false;
	}
	
  /**
   * Keys are the type followed by "ShareDefault"; sharing defaults to on when no value was stored.
   */
  public static boolean isShareDefault(String type) {
  	return PrefsUtils.getPrefs(PREFS_NAME).getBoolean(type + "ShareDefault", true);
  }
  
	public static boolean loaded() {
		return CurrentUser.loaded;
	}
	
	/**
	 * The cached profile gives an immediate, possibly stale user, and the server reply later
	 * replaces it and refreshes the cache. A malformed cache is logged and skipped, and the
	 * network request still goes out.
	 */
	public static void load() {
		String rawUser = CurrentUser.getCachedProfile();
		
		if (rawUser != null && rawUser.trim().length() > 0) {
      try {
        JSONObject data = (JSONObject) new JSONTokener(rawUser).nextValue();
        
        CurrentUser.setFromJson(data);
      } catch (JSONException e) {
        e.printStackTrace();
      }
		}
		
		HeyzapRestClient.get(null, "get_user_data", new HeyzapResponseHandler() {
		  @Override
		  public void onSuccess(JSONObject data) {
		    CurrentUser.setFromJson(data);
		    CurrentUser.saveCachedProfile(data);
		  }
		}); 
	}
	
	public static boolean matchesUsername(String username) {
		if (username != null && CurrentUser.isRegistered() && username.equals(CurrentUser.get().getUsername())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Passes the current singleton, which is null when no one is registered.
	 */
	public static void onUserChanged() {
		for (UserChangedListener listener : userChangedListeners) {
			listener.onUserChanged(CurrentUser.get());
		}
	}
	
	public static void registerUserChangedListener(UserChangedListener listener) {
		CurrentUser.userChangedListeners.add(listener);
	}
	
	/**
	 * Stores the whole server response; load later hands it back to setFromJson, which reads its
	 * profile key.
	 */
	public static void saveCachedProfile(final JSONObject data) {	  
	  new PrefsUtils.AsyncEditor(PREFS_NAME) {

      @Override
      public void edit(SharedPreferences.Editor editor) {
        editor.putString("user", data.toString());
      }
      
	  }.commit();
	}
	
	/**
	 * Does nothing when no user is loaded.
	 */
	public static void setDirty() {
		if (currentUser != null) {
			currentUser.dirty = true;
		}
	}

	/**
	 * Expects a "profile" object; an unregistered profile or a parse failure clears the singleton.
	 * Registration through C2DMHandler is sent only when no user was held before. Listeners are
	 * notified in every case, including after a parse failure.
	 */
	public static void setFromJson(JSONObject data) {
    try {
      JSONObject user = data.getJSONObject("profile");
      
      if (user != null && user.getBoolean("registered")) {
        if (CurrentUser.currentUser == null) {
          C2DMHandler.sendRegistration();
        }
        CurrentUser.currentUser = new CurrentUser(user);
        ActionBarView.setNotificationCount(currentUser.getUnreadNotificationCount());
      } else {
        CurrentUser.currentUser = null;
      }
      
      CurrentUser.loaded = true;
    } catch (JSONException e) {
      CurrentUser.currentUser = null;
      e.printStackTrace();
    }
    CurrentUser.onUserChanged();
	}
	
	public static void setLocalProfileIcon(Bitmap image) {
		CurrentUser.localProfileIcon = image;
	}
	
	public static void setReferrer(final String referrer) {
    new PrefsUtils.AsyncEditor(PREFS_NAME) {

      @Override
      public void edit(SharedPreferences.Editor editor) {
        editor.putString("user_referrer", referrer);
      }
    
	  }.commit();
	}
	
	public static boolean hasSeenRateDialog() {
	  return PrefsUtils.getPrefs(PREFS_NAME).getBoolean("SeenRateDialog", false);
	}
	
	public static void setSeenRateDialog(final boolean val) {
    new PrefsUtils.AsyncEditor(PREFS_NAME) {

      @Override
      public void edit(SharedPreferences.Editor editor) {
        editor.putBoolean("SeenRateDialog", val);
      }
    
    }.commit();
	}
	
	public static void setShareDefault(final String type, final boolean val) {
	  new PrefsUtils.AsyncEditor(PREFS_NAME) {

      @Override
      public void edit(SharedPreferences.Editor editor) {
        editor.putBoolean(type + "ShareDefault", val);
      }
    
    }.commit();
	}
	
	public boolean isTwitterConnected() {
		return this.twitterConnected;
	}
	
	public static void unregisterUserChangedListener(UserChangedListener listener) {
		CurrentUser.userChangedListeners.remove(listener);
	}
	
	/**
	 * True when the registration state disagrees with the given name, or when the user is
	 * registered under another username. For example, a null name while registered returns true,
	 * and a null name while unregistered returns false.
	 */
	public static boolean userChanged(String username) {
	  if (
	      (CurrentUser.isRegistered() && username == null) ||
	      (!CurrentUser.isRegistered() && username != null) ||
	      (CurrentUser.isRegistered() && !username.equals(CurrentUser.get().getUsername()))
	  ) {
	    return true;
	  }
	  
	  return false;
	}

	public static abstract class UserChangedListener {
		public abstract void onUserChanged(User currentUser);
	}
}
