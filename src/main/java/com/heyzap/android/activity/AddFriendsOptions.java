/*
 * Presents the ways to find friends: Facebook, Twitter, phone book, address book and search. Each
 * import choice either opens AddFriends with a "from" source code or first sends the user through
 * registration or a social connect step. onCreate reads the launch extras, sets the visible rows
 * and the call-to-action text, and builds a FacebookLogin whose callback either closes the screen
 * or retries the Facebook scan. The interrupt flag, read from the "interrupt" extra, controls
 * whether the Done button shows and which analytics events fire. onActivityResult must forward
 * results to facebookLogin so its authorization can finish, and onDestroy releases it.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.TwitterLogin;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;

import org.json.JSONObject;

public class AddFriendsOptions extends HeyzapActivity {
    /**
     * These FROM_* codes go into the "from" extra that importFriends passes to AddFriends to name
     * the import source.
     */
    public static final int FROM_ADDRESS_BOOK = 21;
    public static final int FROM_FACEBOOK = 22;
    public static final int FROM_TWITTER = 23;
    public static final int FROM_PHONE_BOOK = 28;

    /**
     * NEW_USER is the request code given to login(), but onLoginComplete tests the result code
     * against LoginSignupSplash.NEW_USER instead.
     */
    private static final int NEW_USER = 24;
    public static final int ACTION_ADD_FRIENDS = 25;
    public static final int ACTION_CHALLENGE = 26;
    public static final int ACTION_SMS = 27;
    private TwitterLogin twitterLogin;
    private FacebookLogin facebookLogin;

    //when interrupt is true, it means they were prompted to login/register to import these friends
    private boolean interrupt = false;
    public int streamId;

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.add_friends_options);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    
	    // The text row and its separator are made visible only on devices that report telephony;
	    // on other devices they keep the visibility set in the layout.
	    if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
	    	findViewById(R.id.add_friends_options_text_row).setVisibility(View.VISIBLE);
	    	findViewById(R.id.add_friends_options_text_sep).setVisibility(View.VISIBLE);
	    }
	    
	    showHeaderBar();

	    Bundle extras = getIntent().getExtras();
	    Integer action = null;
	    Game game = null;
	    if (extras != null) {
	    	if (extras.getBoolean("interrupt")) {
	    		interrupt = true;
	    		Analytics.event("add-friends-post-register");
	    	}
	    	
	    	game = extras.getParcelable("game"); 
	    	// extras.get is used instead of getInt so that a missing "action" stays null rather
	    	// than becoming 0; the custom call-to-action needs both action and game.
	    	action = (Integer) extras.get("action");
	    	if (action != null && game != null) {
	    		TextView cta = (TextView)this.findViewById(R.id.cta);
	    		cta.setText(String.format("Invite your friends to a game of %s!", game.getName()));
	    	}

	    	if (interrupt) {
	    		View done = findViewById(R.id.done);
	    		done.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    // A new user closes this screen. An existing user runs scanFacebookFriends again with a
	    // null view, which is safe because that method never reads its view.
	    facebookLogin = new FacebookLogin(this) {
	    	@Override
	    	public void onFacebookLogin(boolean newUser) {
	    		if (newUser) {
	    			finish();
	    		} else {
	    			scanFacebookFriends(null);
	    		}
	    	}
	    };
	}
    
    
    @Override
    public void onDestroy() {
    	facebookLogin.destroy();
	    super.onDestroy();
	}


    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Facebook authorization results arrive here and must reach facebookLogin, or the connect
	    // flow started in scanFacebookFriends never reports back.
	    this.facebookLogin.authorizeCallback(requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);
	}

    
    private void launchWebViewDialog() {
        // The TwitterLogin is built on first use and reused on later taps. Errors and cancels are
        // ignored. On success it stores the returned JSON as the current user, then imports from
        // Twitter.
        if (twitterLogin == null) {
            twitterLogin = new TwitterLogin(this) {
                @Override
                public void onError(Throwable error) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                	Logger.debug(jsonObject);
                	CurrentUser.setFromJson(jsonObject);
                	
                    importFriends(FROM_TWITTER);
                }
            };
        }
        twitterLogin.show();
    }

    private void importFriends(int from) {
    	final Intent i = new Intent(this, AddFriends.class);
    	  
        // The original launch extras, such as game, action and interrupt, are passed on to
        // AddFriends with "from" added. A launch without extras sends a new Bundle that holds only
        // "from".
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        
        extras.putInt("from", from);
        
        i.putExtras(extras);
        startActivity(i);
    }

    
    public void done(View view) {
    	finish();
    }
    
    
    public void friendSearch(View view) {
    	Intent i = new Intent(this, FriendSearch.class);
    	startActivity(i);
    }    
    
    public void scanFacebookFriends(View view) {
    	// A registered, Facebook-connected user imports at once. Otherwise the connect flow
    	// starts, and its onFacebookLogin callback calls this method again.
    	if (CurrentUser.isRegistered() && CurrentUser.get().isFacebookConnected()) {
    		importFriends(FROM_FACEBOOK);
    		if (interrupt) {
    			Analytics.event("add-friends-facebook-post-register");    			
    		}
    	} else {
    		facebookLogin.launchFacebookConnect();
    		if (interrupt)
    			Analytics.event("facebook-login-request-post-register-add-friends");
    	}
    	
    }

    public void scanPhoneBook(View view) {
    	// Unregistered users are sent to registration; if that produces a new user,
    	// onLoginComplete finishes this screen.
    	if (CurrentUser.isRegistered()) {
    		importFriends(FROM_PHONE_BOOK);
    		if (interrupt) {
    			Analytics.event("scan-phonebook-post-register");    			
    		}
    	} else {
    		login(NEW_USER, "Register to find your friends!");	
    	}
    }
    
    
    public void scanAddressBook(View view) {
    	if (CurrentUser.isRegistered()) {
    		importFriends(FROM_ADDRESS_BOOK);
    		if (interrupt) {
    			Analytics.event("scan-addressbook-post-register");    			
    		}
    	} else {
    		login(NEW_USER, "Register to find your friends!");	
    	}
    }
    
    public void scanTwitterFriends(View view) {
    	// There are three cases. A registered, linked user imports at once; a registered but
    	// unlinked user gets the Twitter web dialog; an unregistered user must register first.
    	if (CurrentUser.isRegistered() && CurrentUser.get().isTwitterConnected()) {
    		importFriends(FROM_TWITTER);
    		if (interrupt) {
    			Analytics.event("add-friends-twitter-post-register");
    		}
    	} else {
    		if (CurrentUser.isRegistered()) {
				try {
					launchWebViewDialog();
					if (interrupt) {
						Analytics.event("twitter-login-request-post-register-add-friends");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	 
    		} else {
    			login(NEW_USER, "Register to link with Twitter!");
    		}    		
    	}
    	
    }

	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		// Any result other than a new user leaves this screen open so the user can pick an import
		// source.
		if (resultCode == LoginSignupSplash.NEW_USER) {
			finish();
		}
	}
    
}
