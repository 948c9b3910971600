/*
 * Base activity for the app's screens. It builds the options menu from a bitmask of MENU_* flags
 * returned by getMenuOptions, and runs the shared login, logout, password-reset and feedback flows
 * through the REST client. It also inserts the action bar and title bar into the layout. Login
 * goes out to LoginSignupSplash for a result; onActivityResult sends the matching request code to
 * loginFinished, which calls the onLoginComplete or onLoginCancelled hook, then passes every
 * result to the registered listeners. currentUsername is captured at create, login and logout and
 * checked in onResume, so subclasses hear of user changes made on other screens through the empty
 * on* hooks they override.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HeyzapActivity extends Activity {
    /**
     * Username seen at the last capture, or null when no registered user was present; onResume
     * compares it with the current user.
     */
    protected String currentUsername;
    /**
     * Request code given to the three-argument login, or -1 when none. Nothing resets it, so once
     * set, onActivityResult routes only that code to loginFinished and no longer
     * USER_SESSION_REQUEST.
     */
    private int overrideLoginRequest = -1;
    /**
     * Request code used by login(String) and by the default routing in onActivityResult;
     * LoginSignupSplash reuses it for its LoginForm request.
     */
    public static final int USER_SESSION_REQUEST = 20;
    /**
     * Each MENU_* value is a distinct single bit, so getMenuOptions can OR them together; the same
     * value serves as menu item id and sort order, so items appear in this order.
     */
    public static final int MENU_LOGOUT = 0x00000001;
    public static final int MENU_LOGIN = 0x00000002;
    public static final int MENU_UNFOLLOW = 0x00000004;
    public static final int MENU_REFRESH = 0x00000008;
    public static final int MENU_ADD_FRIENDS = 0x00000010;
    public static final int MENU_SEND_FEEDBACK = 0x00000020;
    public static final int MENU_USER_PREFS = 0x00000040;
    public static final int MENU_FORGOTTEN_PASSWORD = 0x00000080;
    public static final int MENU_SEARCH = 0x00000100;
    public static final int MENU_REPORT_USER = 0x00000200;
    public static final int MENU_UNSUBSCRIBE = 0x00000400;

    /**
     * Set only by showHeaderBar and null otherwise, which onResume checks before using it.
     */
    protected ActionBarView actionBarView;
    /**
     * Read by onLogoClick; showHeaderBar(false) turns off navigation from the logo.
     */
    private Boolean isLogoClickable = true;
    /**
     * Cleared through setAllowDialogs to stop onResume from showing DialogQueue's dialogs on this
     * screen.
     */
    private Boolean showQueuedDialogs = true;

    private static List<WeakReference<Context>> storedContexts;

    /**
     * Label of the unfollow menu item, read each time onPrepareOptionsMenu rebuilds the menu, so a
     * subclass may change it while running.
     */
    protected String unfollow_text = "Unfollow";

    /**
     * Listeners that receive every onActivityResult call; the list is created in onCreate, so
     * registering before super.onCreate has run would fail.
     */
    private List<OnActivityResultListener> activityResultReceivers;

    public ActionBarView getActionBarView(){
        return actionBarView;
    }
	private void onSearch(){
		startActivity(new Intent(this, GameSearch.class));
	}

    /**
     * @return  Bitmask of MENU_* that this activity should support.  If 0 then this activity has its own interface
     *          and doesn't need any of the standard options
     */
    public int getMenuOptions(){
        return 0;
    }
	
    public void gotoNotifications(View view){
    	// Do nothing on the notifications page
    }

    /**
     * Performs a login, expecting a response in onActivityResult on the given requestCode
     * @param requestCode Request code for login
     * @param cta The call to action message
     */
	public void login(int requestCode, String cta) {
        // Goes through the three-argument form, so the request code is still recorded as the
        // override.
        login(requestCode, cta, false);
    }

    public void registerActivityResultReceiver(OnActivityResultListener receiver){
        activityResultReceivers.add(receiver);
    }

    /**
     * Performs a login, expecting a response in onActivityResult on the given requestCode
     * @param requestCode Request code for login
     * @param cta The call to action message
     * @param postViral True if the user allowed viral messages to be posted to Facebook.  False otherwise
     */
    public void login(int requestCode, String cta, boolean postViral) {
        // Recording the code lets onActivityResult treat a result with this code as the login
        // answer, whatever code the subclass picked.
        overrideLoginRequest = requestCode;
        Intent i = new Intent(this, LoginSignupSplash.class);
        i.putExtra("postViral", postViral);
        i.putExtra("cta", cta);
        startActivityForResult(i, requestCode);
    }
    /**
     * Unlike the other overloads it leaves overrideLoginRequest alone, so its result is recognised
     * through USER_SESSION_REQUEST only while no override has been set.
     */
    public void login(String cta) {
        Intent i = new Intent(this, LoginSignupSplash.class);
        i.putExtra("cta", cta);
        startActivityForResult(i, USER_SESSION_REQUEST);
    }
    /**
     * resultCode is not inspected: whether CurrentUser is registered after the login screen
     * returns decides the hook, so backing out while already registered still counts as complete.
     */
    public void loginFinished(int requestCode, int resultCode){
        // Liked-item state belongs to the previous session, so it is cleared before either hook
        // runs.
        StreamItem.clearRecentLikes();
        if (CurrentUser.isRegistered())
            onLoginComplete(requestCode, resultCode);
        else
            onLoginCancelled(requestCode);
    }
	public void logout() {
        // Only success is handled: the reply replaces CurrentUser, a toast confirms, and
        // onLogoutComplete recaptures the username.
        HeyzapResponseHandler handler = new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject reply) {
                CurrentUser.setFromJson(reply);
                StreamItem.clearRecentLikes();
                Toast.makeText(HeyzapActivity.this, "Logged out!",
                        Toast.LENGTH_LONG).show();
                onLogoutComplete();
            }
        };
        // The handler carries a loading message for this activity; onDestroy cancels outstanding
        // requests made with this context.
        HeyzapRestClient.post(this, "logout", handler.setLoadingText(this, "Logging out..."));
    }

    /**
     * Passes results of a login request to loginFinished and forwards every result
     * to the registered receivers.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: after login(7, cta), a result with code 7 reaches loginFinished while code 20
        // does not; with no override, only code 20 does.
        if (overrideLoginRequest != -1) {
            if (requestCode == overrideLoginRequest) {
                loginFinished(requestCode, resultCode);
            }
        }else if(requestCode == USER_SESSION_REQUEST){
            loginFinished(requestCode, resultCode);
        }
        // Runs for every result, login or not, after the login handling above.
        for(OnActivityResultListener listener : activityResultReceivers){
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
    
	public void onAddFriends() {
        onAddFriends(null);
    }
    
    public void onAddFriends(View view) {
    	Intent i = new Intent(this, AddFriendsOptions.class);
    	startActivity(i);
	}

    /**
     * Prepares the activity result receivers and remembers the current user
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityResultReceivers = new LinkedList<OnActivityResultListener>();
        // Captures the starting user so that the first onResume reports no change unless the user
        // changed in between.
        setCurrentUsername();
        Analytics.firstTimeUserActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu show; its items are added in onPrepareOptionsMenu.
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels this activity's outstanding requests and resets the action bar's shared loading
        // counter before the framework teardown.
        HeyzapRestClient.cancelRequests(this);
        ActionBarView.resetLoadingCount();
        super.onDestroy();
    }

    /**
     * Posts whatever was typed to the forgot endpoint with no local check, so an empty field is
     * sent as an empty email; only success shows a toast, and Cancel just closes the dialog.
     */
    protected void onForgottenPassword(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
        alertDialogBuilder.setTitle("Reset Password");
        alertDialogBuilder.setMessage("Enter your email below and we will email you a reset password link");
        // Declared final so the button listener can read the typed text when clicked.
        final EditText input = new EditText(this);
        alertDialogBuilder.setView(input);
        alertDialogBuilder
            .setPositiveButton("Reset Password",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    HeyzapRequestParams params = new HeyzapRequestParams();
                    params.put("email", input.getText().toString());
                    Logger.log(params);
                    HeyzapRestClient.post(HeyzapActivity.this, "forgot", params, new HeyzapResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject reply) {
                            Toast.makeText(HeyzapActivity.this, "Password reset link sent!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });      
                }
            })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();
    }

    public void onLoggedInUserChange() {}

    public void onLoginCancelled(int requestCode){}

    /**
     * Subclasses overriding this should call super so currentUsername is updated; otherwise the
     * next onResume sees a changed user and also fires onLoggedInUserChange.
     */
    public void onLoginComplete(int requestCode, int resultCode) {
        setCurrentUsername();
    }
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an existing CheckinHub in the task is brought forward and the
	 * activities above it are finished, rather than stacking a new hub.
	 */
	public void onLogoClick(View view) {
		if (isLogoClickable) {
			Intent i = new Intent(this, CheckinHub.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
    }

    public void onLogoutComplete() {
        setCurrentUsername();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids are the MENU_* bits themselves, so each case matches an item added in
        // onPrepareOptionsMenu; any other id goes to the framework.
        switch (item.getItemId()) {
            case MENU_LOGOUT:
                logout();
                break;
            case MENU_LOGIN:
                login("Sign in to Heyzap!");
                break;
            case MENU_UNFOLLOW:
                onUnfollow();
                break;
            case MENU_REFRESH:
                refresh();
                break;
            case MENU_ADD_FRIENDS:
                onAddFriends();
                break;
            case MENU_SEND_FEEDBACK:
                onSendFeedback();
                break;
            case MENU_USER_PREFS:
                onUserPreferences();
                break;
            case MENU_FORGOTTEN_PASSWORD:
            	onForgottenPassword();
            	break;
            case MENU_SEARCH:
            	onSearch();
            	break;
            case MENU_REPORT_USER:
                onReportUser();
                break;
            case MENU_UNSUBSCRIBE:
                onUnsubscribe();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Cleared and rebuilt each time the menu is about to show, so changes to getMenuOptions or
    	// unfollow_text take effect on the next opening.
    	menu.clear();
        int options = getMenuOptions();
    	// Each flag is tested by masking; every flag is a positive bit below the sign bit, so a
    	// set bit gives a value above zero. Example: LoginForm returns 0x80, so only the
    	// forgotten-password item is added.
    	if ((options & MENU_LOGOUT) > 0)
    		menu.add(Menu.NONE, MENU_LOGOUT, MENU_LOGOUT, "Logout").
    			setIcon(R.drawable.ic_menu_logout);
    	if ((options & MENU_LOGIN) > 0)
    		menu.add(Menu.NONE, MENU_LOGIN, MENU_LOGIN, "Login").
    			setIcon(R.drawable.ic_menu_logout);
    	if ((options & MENU_UNFOLLOW) > 0)
    		menu.add(Menu.NONE, MENU_UNFOLLOW, MENU_UNFOLLOW, unfollow_text).
    			setIcon(R.drawable.unfollow);
        if ((options & MENU_REFRESH) > 0)
            menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, "Refresh").setIcon(
                    R.drawable.ic_menu_refresh);
    	if ((options & MENU_ADD_FRIENDS) > 0)
    		menu.add(Menu.NONE, MENU_ADD_FRIENDS, MENU_ADD_FRIENDS, "Add Friends").
    			setIcon(R.drawable.friends_tab_icon);
    	if ((options & MENU_SEND_FEEDBACK) > 0)
    		menu.add(Menu.NONE, MENU_SEND_FEEDBACK, MENU_SEND_FEEDBACK, "App Feedback").
    			setIcon(R.drawable.tip);
    	if ((options & MENU_USER_PREFS) > 0)
    		menu.add(Menu.NONE, MENU_USER_PREFS, MENU_USER_PREFS, "Preferences").
    			setIcon(android.R.drawable.ic_menu_preferences);
    	if ((options & MENU_FORGOTTEN_PASSWORD) > 0)
    		menu.add(Menu.NONE, MENU_FORGOTTEN_PASSWORD, MENU_FORGOTTEN_PASSWORD, "Forgot your password?").
				setIcon(android.R.drawable.ic_lock_lock);
    	if ((options & MENU_SEARCH) > 0)
    		menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, "Search").
    			setIcon(android.R.drawable.ic_menu_search);
    	if ((options & MENU_REPORT_USER) > 0)
    		menu.add(Menu.NONE, MENU_REPORT_USER, MENU_REPORT_USER, "Report User").
				setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	if ((options & MENU_UNSUBSCRIBE) > 0)
    		menu.add(Menu.NONE, MENU_UNSUBSCRIBE, MENU_UNSUBSCRIBE, "Unsubscribe").
				setIcon(android.R.drawable.ic_menu_close_clear_cancel);

    	return super.onPrepareOptionsMenu(menu);
    }

    public void onRefresh() {}
	
	/**
     * Updates the action bar, reacts to a changed user and shows queued dialogs.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Marks this bar as the visible one and refreshes its notification count; screens that
        // never called showHeaderBar skip this.
        if (actionBarView != null) {
            ActionBarView.setVisibleActionBarView(actionBarView);
            actionBarView.updateNotifications();
        }

        // Compares against the username captured at create, login or logout, which catches a login
        // or logout made in another activity. The hook runs before currentUsername is refreshed.
        if (CurrentUser.userChanged(currentUsername)) {
            onLoggedInUserChange();
            setCurrentUsername();
        }
        // The event name ends with the concrete subclass's class name, so each screen is counted
        // separately.
        Analytics.event("page-viewed-"+ Utils.getClassName(this));

        // setAllowDialogs(false) keeps pending DialogQueue dialogs from being shown on this
        // screen.
        if(showQueuedDialogs){
            DialogQueue.instance().showDialogs(this);
        }
    }
	
	/**
	 * Sends the typed text as message to send_feedback, adding the cached email only when
	 * ContactCache has one; success shows a thank-you toast and Cancel does nothing.
	 */
	public void onSendFeedback() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
			alertDialogBuilder.setTitle("Heyzap Feedback");
			alertDialogBuilder.setMessage("Let us know what you think about Heyzap!");
            Logger.log("Feedback email", ContactCache.getEmailAddress());
			final EditText input = new EditText(this);
		      alertDialogBuilder.setView(input);
		      alertDialogBuilder
			.setPositiveButton("Send",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			        // get user input and set it to result
			    	HeyzapRequestParams params = new HeyzapRequestParams();
				    params.put("message", input.getText().toString());
				    String email = ContactCache.getEmailAddress();
				    if (email != null) {
				        params.put("email", email);
				    }
                    HeyzapRestClient.post(HeyzapActivity.this, "send_feedback",
                            params, new HeyzapResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject reply) {
                            Toast.makeText(HeyzapActivity.this, "Thank You!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
			    }
			  })
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    }
			  });
	 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		 
				// show it
				alertDialog.show();
	}
	
	// To be overriden by activities where the user can actually follow someone
	public void onUnfollow(){}
	public void onUnsubscribe(){}
	public void onReportUser(){}

    public void onUserPreferences(){
    	startActivity(new Intent(this, UserPreferences.class));
    }
    public void onUserPreferences(View view){
        onUserPreferences();
    }

    /**
     * Manually triggered refresh. Activities using this should implement
     * "onRefresh()"
     */
    public void refresh() {
        onRefresh();
    }
    /**
     * The View overload lets a layout bind a button's onClick here; both overloads end in
     * onRefresh.
     */
    public void refresh(View view){
    	onRefresh();
    }

    private void setCurrentUsername(){
        // Stores null rather than a name for unregistered users, so after a logout userChanged
        // compares against null.
        currentUsername = CurrentUser.isRegistered() ? CurrentUser.get().getUsername() : null;
    }

    public void setAllowDialogs(boolean allow){
        showQueuedDialogs = allow;
    }

	@Override
    public void setTitle(CharSequence title) {
        
        // titlebar_text exists only after showTitleBar has inflated the custom title bar; before
        // that the window's own title is set.
        TextView text = (TextView) findViewById(R.id.titlebar_text);
        if (text != null) {
        		text.setText(title);
        } else super.setTitle(title);
    }
    
    public void showHeaderBar() {
    	showHeaderBar(true);
    }
	
	public void showHeaderBar(Boolean clickable) {
		this.isLogoClickable = clickable;
		// Each call creates a new bar and puts it first in the root layout, so calling twice adds
		// two bars.
		actionBarView = new ActionBarView(this);
		getRootView().addView(actionBarView,0);
	}
	
	protected ViewGroup getRootView() {
		// android.R.id.content holds the view given to setContentView, whose root is its first
		// child, so setContentView must run first and its root must be a ViewGroup.
		ViewGroup content_holder = (ViewGroup) findViewById(android.R.id.content);
        return (ViewGroup) content_holder.getChildAt(0);
	}
    
    /**
     * Inflates and shows the titlebar at the top of the activity.
     */
    public void showTitleBar() {
        showTitleBar(null);
    }
    
    public void showTitleBar(CharSequence title) {
        ViewGroup root = getRootView();
        LayoutInflater inflater = getLayoutInflater();
        View titlebar = inflater.inflate(R.layout.custom_titlebar, null);
        // Index 1 places the title bar right after the action bar that showHeaderBar puts at index
        // 0, which is why LoginForm calls showHeaderBar first.
        root.addView(titlebar, 1);
        
        // Change title:
        if (title != null)
            setTitle(title);
    }
}
