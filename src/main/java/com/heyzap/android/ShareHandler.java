/*
 * Drives a share or check-in form. It wires the Facebook, Twitter and location checkboxes to their
 * connect flows and stored defaults, then posts the form to the REST endpoint named by shareType.
 * The constructor registers this object for activity results, starts network location updates and
 * sets each toggle's starting state; destroyDialogs stops the location updates and releases the
 * Facebook login. submit either posts the ParamSetter's fields plus share, badge and location
 * flags, or sends the user to login with SHARE_WAITING so onLoginComplete can retry. Server
 * replies go through onCheckinComplete, which counts check-ins, may queue a rate dialog and calls
 * the onComplete hook.
 */
package com.heyzap.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.dialog.RateDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.android.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler implements OnActivityResultListener {
    /**
     * Request code passed to ctx.login when an unregistered user ticks Twitter; onActivityResult
     * matches it to resume the Twitter connect after login.
     */
    private static final int AUTH_BEFORE_TWITTER_CONNECT = 0x19;
    /**
     * Number of check-ins the user must reach before the rate dialog is queued.
     */
    public static final int HAPPY_USER_CHECKIN_LIMIT = 20;
    public static final int SHARE_SUCCESS = 0x1;
    /**
     * Request code for the login that submit starts for an unregistered user; onLoginComplete
     * resubmits only for this code.
     */
    public static final int SHARE_WAITING = 21;
    private HeyzapActivity ctx;
    private Game game;
    private FacebookLogin facebookLogin;
    private TwitterLogin twitterLogin;
    private CheckBox facebookToggle;
    private CheckBox twitterToggle;
    private CheckBox locationToggle;
    private ParamSetter paramSetter;
    private HashMap<String, String> analyticsParams;
    private String submittingText;
    protected String shareType;
    /**
     * Latest network fix, seeded from the last known location and overwritten by each update.
     * While it is null, submit sends no coordinates.
     */
    private Location loc = null;
    private LocationListener locationListener = null;
    private LocationManager locationManager = null;
    
    /**
     * Any toggle may be null except locationToggle, which is hidden without null check on devices
     * lacking network location. shareType is both the REST endpoint and the prefix of every
     * analytics event name.
     */
    public ShareHandler(HeyzapActivity ctx, Game game, ParamSetter paramSetter, CheckBox facebookToggle, CheckBox twitterToggle, CheckBox locationToggle, String shareType, String submittingText) {
        this.ctx = ctx;
        this.game = game;
        this.paramSetter = paramSetter;
        this.facebookToggle = facebookToggle;
        this.twitterToggle = twitterToggle;
        this.locationToggle = locationToggle;
        this.shareType = shareType;
        this.submittingText = submittingText;
        
        // Registering routes the Facebook results and the pre-Twitter login result back to
        // onActivityResult below.
        ctx.registerActivityResultReceiver(this);
        
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            this.locationManager = (LocationManager) this.ctx.getSystemService(Context.LOCATION_SERVICE);
            this.loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            
            this.locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                
                @Override
                public void onProviderEnabled(String provider) {
                }
                
                @Override
                public void onProviderDisabled(String provider) {
                }
                
                @Override
                public void onLocationChanged(Location location) {
                    loc = location;
                }
            };
            
            // Zero minimum time and distance ask for every fix; the listener stays registered
            // until destroyDialogs removes it.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        else {
            locationToggle.setVisibility(View.GONE);
        }
        
        // Created even without a Facebook toggle, because onActivityResult forwards every other
        // request code to it.
        this.facebookLogin = new FacebookLogin(ctx, new FacebookLogin.FacebookLoginListener() {
            @Override
            public void onSuccess() {
                Analytics.event(shareType+"-facebook-success");
            }

            @Override
            public void onError(String error) {
                if (facebookToggle != null) {
                    facebookToggle.setChecked(false);
                }
            }

        });
        
        if (facebookToggle != null) {
            facebookToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking the box without a connected Facebook account starts the connect
                    // flow; a failed connect unticks the box through onError above.
                    if (isChecked && (!CurrentUser.isRegistered() || !CurrentUser.get().isFacebookConnected())) {
                        Analytics.event(shareType+"-facebook-share-clicked-non-facebook-user");
                        facebookLogin.launchFacebookConnect();
                    }
                    
                    // Runs on both tick and untick, so the box's last state becomes the stored
                    // default for later forms.
                    CurrentUser.setShareDefault("facebook", isChecked);
                }
            });

            // Start checked only when Facebook is connected and sharing there is the default
            boolean checked = false;
            
            if (CurrentUser.isRegistered() && CurrentUser.get().isFacebookConnected()) {
                checked = CurrentUser.isShareDefault("facebook");
            }
            
            // The listener is already attached, so it runs if this changes the box. The connect
            // branch cannot fire here, because true is chosen only for connected users.
            facebookToggle.setChecked(checked);
        }
        
        if (twitterToggle != null) {
            // Its cancel and error hooks untick the box, so the box stays ticked only while a
            // connect is pending or has succeeded.
            twitterLogin = new TwitterLogin(ctx) {

                @Override
                public void onSuccess(JSONObject response) {
                    Analytics.event(shareType+"-twitter-success");
                }

                @Override
                public void onCancel() {
                    twitterToggle.setChecked(false);
                }

                @Override
                public void onError(Throwable error) {
                    twitterToggle.setChecked(false);
                }
                
            };
            
            twitterToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!CurrentUser.isRegistered()) {
                            // The result comes back to onActivityResult with this code, which then
                            // continues to the Twitter connect.
                            ctx.login(AUTH_BEFORE_TWITTER_CONNECT, "REGISTER TO SHARE WITH TWITTER");
                            Analytics.event(shareType+"-twitter-share-clicked-non-loggedin-user");
                        } else if (!CurrentUser.get().isTwitterConnected()) {
                            Analytics.event(shareType+"-twitter-share-clicked-non-twitter-user");
                            twitterLogin.show();
                        }
                    }
                    
                    CurrentUser.setShareDefault("twitter", isChecked);
                }
            });

            // Start checked only when Twitter is connected and sharing there is the default
            boolean checked = false;
            
            if (CurrentUser.isRegistered() && CurrentUser.get().isTwitterConnected()) {
                checked = CurrentUser.isShareDefault("twitter");
            }
            
            // As with Facebook, the attached listener runs on a change, but true is chosen only
            // for connected users, so no login or connect starts from here.
            twitterToggle.setChecked(checked);
        }

        
        // Holds only the package name; reused for the loaded, success and request-login events.
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("packageName", game.getPackageName());
        
        Analytics.event(shareType+"-loaded", analyticsParams);
    }
    
    /**
     * Stops location updates and releases the Facebook login; until this runs, the listener keeps
     * receiving fixes.
     */
    public void destroyDialogs() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        
        if (facebookLogin != null) {
            facebookLogin.destroy();
        }
    }
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the login that was required before connecting Twitter
        if (requestCode == AUTH_BEFORE_TWITTER_CONNECT) {
            
            // USER_LOGGED_IN and NEW_USER count as a completed login. Any other code counts as a
            // failed registration and unticks the Twitter box.
            if (resultCode == LoginSignupSplash.USER_LOGGED_IN || resultCode == LoginSignupSplash.NEW_USER) {
                // A user who just logged in may already have Twitter connected. In that case only
                // the post-register event is logged, and the box stays ticked.
                if (!CurrentUser.get().isTwitterConnected()) {
                    Analytics.event(shareType+"-twitter-share-clicked-non-twitter-user");
                    Analytics.event(shareType+"-twitter-share-clicked-non-twitter-user-post-register");
                    twitterLogin.show();
                    
                } else {
                    Analytics.event(shareType+"-twitter-share-clicked-twitter-user-post-register");
                }
            } else {
                Analytics.event(shareType+"-twitter-share-clicked-fail-on-register");
                twitterToggle.setChecked(false);
            }
        } 
        else {
            // Every other request code, including TwitterLogin's, is handed to the Facebook
            // callback; TwitterLogin gets its own results through its separate registration.
            facebookLogin.authorizeCallback(requestCode, resultCode, data);
        }
        // Reports every request code as handled.
        return true;
    }
    
    /**
     * Called with the request code of a finished login. It resubmits only for SHARE_WAITING when
     * the user is now registered; otherwise nothing happens.
     */
    public void onLoginComplete(int requestCode) {
        if (requestCode == SHARE_WAITING && CurrentUser.isRegistered()) {
            this.submit();
        }
    }
    
    /**
     * Empty hook; submit calls it right after sending the request, before any reply arrives.
     */
    public void onShareSubmitted() {
    }
    
    private void onCheckinComplete(JSONObject json){
        try {
            // The status field in the body decides the outcome, even though this runs from the
            // handler's onSuccess.
            if (json.getInt("status") == 200) {
                BadgeQueue.pullBadgesFromJSON(json);
                Analytics.event(shareType+"-success", analyticsParams);
                this.onComplete(json);
                
                // Check-in counting and the rate prompt apply only when shareType is exactly
                // checkin.
                if ("checkin".equals(shareType)){
                    CurrentUser.get().incrementCheckins();
                    CheckinManager.instance().setLastCheckedInAt(game.getPackageName());
                    
                    // The count is read after incrementCheckins. For example, a count of 20 meets
                    // the limit of 20 and queues the dialog, unless the user has already seen it.
                    if (CurrentUser.get().getCheckinsCount() >= HAPPY_USER_CHECKIN_LIMIT) {
                        if (!CurrentUser.hasSeenRateDialog()) {
                            // The queue builds the dialog later from the Context it passes to
                            // build, not from this handler's activity.
                            DialogQueue.instance().addUnlessPresent(new DialogQueue.FutureDialog() {
                                @Override
                                public Dialog build(Context ctx) {
                                    return new RateDialog(ctx); 
                                }
                            });
                        }
                    }
                }
                
            } else if (json.getInt("status") == 404) {
                Toast.makeText(ctx, "Game not in DB, contact support@app.example to let us know", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ctx, "Check in failed. Please retry", Toast.LENGTH_LONG).show();
        }
            
        } catch (JSONException e) {
            // A reply without an integer status ends here and gets the same retry toast as an
            // unknown status.
            e.printStackTrace();
            Toast.makeText(ctx, "Check in failed. Please retry", Toast.LENGTH_LONG).show();
        }
    }
    
    public void onComplete(JSONObject json) {
    }
    
    public void submit() {
        if (CurrentUser.isRegistered()) {
            // Hides the soft keyboard before the request starts.
            ctx.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN |
                    LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            
            HeyzapRequestParams params = new HeyzapRequestParams();
            // The ParamSetter adds the form's own fields first; the shared fields below are added
            // after it.
            paramSetter.setParams(params);
            
            // Only one game key is sent: the logical package when the game has one, else the
            // package name.
            if (game.getLogicalPackage() != null) {
                params.put("logical_game_context_package", game.getLogicalPackage());
            } else {
                params.put("game_context_package", game.getPackageName());
            }
            
            if (this.facebookToggle != null && this.facebookToggle.isChecked()) {
                params.put("share_facebook", "1");
                Analytics.event(shareType+"-with-facebook-share");
            }
            
            if (this.twitterToggle != null && this.twitterToggle.isChecked()) {
                params.put("share_twitter", "1");
                Analytics.event(shareType+"-with-twitter-share");
            }
            
            // Badge sharing stays on unless the preference is set to false; a missing preference
            // counts as true.
            if (Utils.getPreferences().getBoolean("share_badge_facebook", true)) {
                params.put("share_facebook_badge", "true");
            }
            
            if (Utils.getPreferences().getBoolean("share_badge_twitter", true)) {
                params.put("share_twitter_badge", "true");
            }
            
            // Coordinates go only when a fix exists and the location box is ticked; accuracy is in
            // metres, as Location reports it.
            if (loc != null && this.locationToggle != null && this.locationToggle.isChecked()) {
                params.put("location_lat", Double.toString(loc.getLatitude()));
                params.put("location_long", Double.toString(loc.getLongitude()));
                params.put("location_accuracy", Double.toString(loc.getAccuracy()));
            }
            
            // The endpoint path is shareType itself, for example checkin; submittingText is the
            // loading text while the request runs.
            HeyzapRestClient.post(ctx, shareType, params, 
                        new HeyzapResponseHandler() {
                           @Override
                           public void onSuccess(JSONObject json) {
                               onCheckinComplete(json);
                           }
                       }.setLoadingText(ctx, this.submittingText)
                   );
            
            this.onShareSubmitted();
        }
        else {
            Analytics.event(shareType+"-request-login", analyticsParams);
            
            // SHARE_WAITING tags this login so onLoginComplete can resubmit once it succeeds.
            ctx.login(SHARE_WAITING, "Sign in to Check in!");
        }
    }
    
    /**
     * Supplies the form-specific fields; submit calls setParams each time with a fresh params
     * object.
     */
    public static abstract class ParamSetter {
        public abstract void setParams(HeyzapRequestParams params);
    }
}
