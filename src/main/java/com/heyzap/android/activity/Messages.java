/*
 * Shows a private-message conversation with one other user as a postable feed. parseExtras
 * supplies the other user and the conversation id, and these then go into the message-list
 * request, every post's parameters, and the clear and unfollow requests. The list response's
 * "followed" and "following" flags decide whether the post form or a footer error is shown.
 * Between onStart and onStop, a registered PM listener refreshes the feed when a notification from
 * this conversation's partner arrives. onCreate dereferences otherUser for the title, so
 * parseExtras must already have set it.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.R;
import com.heyzap.android.feedlette.PrivateMessageFeedlette;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.WebFeedView;

import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends PostableFeed {
    private String conversationId;
    private User otherUser;
    private HeyzapNotification.PMListener pmListener;
    /**
     * Used both as the menu item id and its order in onPrepareOptionsMenu, and matched again in
     * onOptionsItemSelected.
     */
    final static public int MENU_CLEAR  = 1821;

    /**
     * Sends both the conversation id and the partner's username, so the server can identify the
     * conversation either way; on success, refresh(null) reloads the now-cleared feed.
     */
    public void clearConversation(){
        HeyzapRequestParams p = new HeyzapRequestParams();
        p.put("conversation_id", conversationId);
        p.put("other_user", otherUser.getUsername());

        HeyzapRestClient.post(this, "clear_conversation", p,
            new HeyzapResponseHandler(){
                public void onSuccess(JSONObject result){
                    Messages.this.refresh(null);
                }
            });

    }

    public int getMenuOptions(){
       // Bitwise OR keeps every flag the superclass already set and adds refresh and unfollow.
       return super.getMenuOptions() | MENU_REFRESH | MENU_UNFOLLOW;
    }

    public HeyzapRequestParams getPostParams(String text){
        // Starts from the base parameters, which carry the message text, and adds the ids that
        // route the post into this conversation.
        HeyzapRequestParams p = super.getPostParams(text);
        p.put("conversation_id", conversationId);
        p.put("other_user", otherUser.getUsername());
        return p;
     }

    public WebFeedViewParams getWebFeedViewParams() {
        // Inflated hidden and captured by the response listener below, which toggles it. It is
        // added as a footer on every call to this method.
        final ViewGroup errorMessage = (ViewGroup)getLayoutInflater().inflate(R.layout.search_empty_state, null);
        errorMessage.setVisibility(View.GONE);
        addFooterView(errorMessage);
        
        WebFeedViewParams params = super.getWebFeedViewParams();
        params.feedletteClass = PrivateMessageFeedlette.class;

        params.streamObjectName = "messages";
        params.endpoint = "get_messages";
        params.urlParams.put("other_user", otherUser.getUsername());
        params.urlParams.put("conversation_id", conversationId);
        params.invertFeed = true;

        params.emptyText = "No messages yet.";
        params.clickIntentClass = UserDetails.class;

        params.onResponseListener = new WebFeedView.OnResponseListener(){
            @Override
            public void onResponse(JSONObject result) {
                try {
                    String errorText = null;
                    // "followed" is tested first, so when both flags are false the "follow you"
                    // text is the one shown.
                    if (!result.getBoolean("followed")){
                        errorText = "You can only send messages to people who follow you.";
                    } else if (!result.getBoolean("following")){
                        errorText = "You can only send messages to people you follow";
                    }

                    if (errorText != null){
                        errorMessage.setVisibility(View.VISIBLE);
                        TextView tv = (TextView)(errorMessage.findViewById(R.id.empty_text));
                        tv.setText(errorText);
                        // A blocked conversation hides the post form; a later response with both
                        // flags true shows it again and hides the error.
                        hidePostForm();
                    } else {
                        showPostForm();
                        errorMessage.setVisibility(View.GONE);
                    }

                } catch (JSONException e){
                }
            }
        };

        return params;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(String.format("Conversation with %s", otherUser.getDisplayName()));
        
        pmListener = new HeyzapNotification.PMListener(){
            @Override
            public boolean onMessageReceived(JSONObject response) {
                try {
                    // Only notifications whose sender username equals the partner's trigger a
                    // refresh, which is posted to the UI thread; these return false.
                    if (response.getJSONObject("from_user").getString("username").equals(otherUser.getUsername())){
                        Messages.this.runOnUiThread(new Runnable(){
                            @Override 
                            public void run(){
                                Messages.this.refresh();
                            }
                        });
                        return false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                
            	Logger.log(response);
                return true;
            }
        };
        // Set after the superclass onCreate, replacing whatever unfollow label it used.
        this.unfollow_text = "Unfollow and Block their Messages";
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case MENU_CLEAR:
	        clearConversation();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		boolean result = super.onPrepareOptionsMenu(menu);
		
	    menu.add(Menu.NONE, MENU_CLEAR, MENU_CLEAR, "Clear Conversation")
	         .setIcon(android.R.drawable.ic_menu_delete);

		return result;
	}
    
    /**
     * Posts the partner's username to "unfollow" with a loading message; on success the activity
     * finishes, because the conversation can no longer continue.
     */
    public void onUnfollow(){
		Logger.log("unfollow user");
		
		HeyzapRequestParams p = new HeyzapRequestParams();
        p.put("un_follow_username", otherUser.getUsername());
        HeyzapRestClient.post(this, "unfollow", p, 
        	(new HeyzapResponseHandler() {
	            public void onSuccess(JSONObject data) {
	                Messages.this.finish();
	            }
        }).setLoadingText(this, "Unfollowing user..."));
    }

    public void onStart() {
    	super.onStart();
    	// Registered here and removed in onStop, so refreshes only happen while the activity is
    	// started.
    	HeyzapNotification.registerPMListener(pmListener);
    }
    public void onStop() {
    	super.onStop();
    	HeyzapNotification.unregisterPmListener(pmListener);

    }
    
    public void parseExtras(Bundle extras){
        super.parseExtras(extras);
        // The extras must contain a User under "otherUser"; conversationId is null if its key is
        // absent.
        this.otherUser = (User)(extras.get("otherUser"));
        this.conversationId = extras.getString("conversationId");
    }
}
