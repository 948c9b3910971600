/*
 * Shares badges to Facebook or Twitter without setting a layout of its own. onCreate reads the
 * network, the badge list, the new-boss flag and the game from the extras, builds a login helper
 * for each network, and starts only the one named by "share_on". When that login succeeds,
 * doBadgeShare posts to "share_badge" and the activity finishes. An error or cancel only finishes
 * it. Facebook authorization needs onActivityResult to forward results to facebookLogin.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.TwitterLogin;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;

import java.util.ArrayList;

import org.json.JSONObject;

public class BadgeShare extends HeyzapActivity{
    private String shareOn;
    private ArrayList<String> badges;
    private FacebookLogin facebookLogin;
    private TwitterLogin twitterLogin;
    private boolean newBoss = false;
    private Game game;
    static final int USER_LOGGED_IN = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // "share_on" is expected to be "facebook" or "twitter". Any other value starts no login,
        // so no callback ever finishes this activity.
        this.shareOn= extras.getString("share_on");
        this.badges = extras.getStringArrayList("badges");
        this.newBoss = extras.getBoolean("newBoss");
        // "game" must be present, because doBadgeShare reads its logical package.
        this.game = (Game) extras.get("game");
        
        // Every callback ends in finish(), so the activity closes after a single login attempt
        // whatever the outcome. Only success shares.
        facebookLogin = new FacebookLogin(this) {
        	@Override
        	public void onFacebookLogin(boolean newUser) {
        		doBadgeShare();
        		finish();
        	}
        	@Override
            public void onError() {
        	    finish();
        	}
        	@Override
            public void onCancel() {
        		finish();
        	}
        };
        facebookLogin.addParams("phone_number", ContactCache.getPhoneNumber());
        facebookLogin.addParams("email", ContactCache.getEmailAddress());
        
        twitterLogin = new TwitterLogin(this) {
        	@Override
        	public void onSuccess(JSONObject user) {
        		doBadgeShare();
        		finish();
        	}
        	@Override
        	public void onError(Throwable error) {
        		finish();
        	}
        	@Override
        	public void onCancel() {
        		finish();
        	}
        };
        
    	if(shareOn.equals("facebook")) {
            this.facebookLogin.launchFacebookConnect();
    	} else if(shareOn.equals("twitter")) {
    		twitterLogin.show();
    	}
    	
    }    
    
    /**
     * Builds the request from four values. The badge strings are comma-joined, so ["a","b"]
     * becomes "a,b", and newBoss is sent as "true" or "false". The empty success handler ignores
     * the server's reply.
     */
    protected void doBadgeShare() {    	
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("share_on", this.shareOn);
		params.put("badges", TextUtils.join(",", this.badges));
    	params.put("new_boss", String.valueOf(this.newBoss));
    	params.put("logical_game_context_package", this.game.getLogicalPackage());
        Analytics.event("complete-dialog-share-"+this.shareOn+"-done");
        
        // The toast is shown before the post is sent, so it appears even if the request later
        // fails.
        Toast.makeText(HeyzapApplication.getContext(), "Shared your badge on "+shareOn, Toast.LENGTH_LONG).show();
        
        HeyzapRestClient.post(this, "share_badge", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
            }
        });
    }
    
    @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
         this.facebookLogin.authorizeCallback(requestCode, resultCode, data);
         super.onActivityResult(requestCode, resultCode, data);
     }    
    
    
    @Override
    public void onDestroy() {
    	facebookLogin.destroy();
	    super.onDestroy();
	}    
}
