/*
 * Lists friends to follow or invite for one source, chosen by the action and source ints in the
 * launching intent. onCreate maps those ints to analytics keys and a request body. onRefresh then
 * posts to the source's contacts endpoint while a progress dialog shows. The reply is turned into
 * feed rows on a background thread: users already on the service, with an add-all row, then
 * outside contacts to invite. Each group sits under a divider whose text comes from the templates.
 * The finished list is posted back to the feed view, or an empty or failed state is shown.
 */
package com.heyzap.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.DividerFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.MultiViralFeedlette;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.feedlette.ViralFeedlette;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.ExternalUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriends extends HeyzapActivity {
    // Source keys (AddFriendsOptions.FROM_*): 21 email contacts, 28 phone contacts, 22 Facebook, 23 Twitter.
    // Action keys (AddFriendsOptions.ACTION_*): 25 add friends, 26 challenge.
    private static Map<Integer, String> actionKeys;
    /**
     * Analytics names per source; onCreate joins one with the action key, for example
     * add-friends-from-facebook.
     */
    private static Map<Integer, String> fromKeys = new HashMap<Integer, String>(); 
    private static Map<Integer, String> fromTexts;
    private static Map<Integer, String> internalTemplates;
    private static Map<Integer, String> externalTemplates;
    
    static {
        fromKeys.put(AddFriendsOptions.FROM_ADDRESS_BOOK, "address-book");
        fromKeys.put(AddFriendsOptions.FROM_PHONE_BOOK, "phone-book");
        fromKeys.put(AddFriendsOptions.FROM_FACEBOOK, "facebook");
        fromKeys.put(AddFriendsOptions.FROM_TWITTER, "twitter");
    }
    
    /**
     * Both contact-book sources post to the same endpoint; they differ only in how their outside
     * contacts are gathered from the cache.
     */
    private static HashMap<Integer, String> endpoints = new HashMap<Integer, String>();
    
    static {
        endpoints.put(AddFriendsOptions.FROM_ADDRESS_BOOK, "address_book_contacts");
        endpoints.put(AddFriendsOptions.FROM_PHONE_BOOK, "address_book_contacts");
        endpoints.put(AddFriendsOptions.FROM_FACEBOOK, "facebook_contacts");
        endpoints.put(AddFriendsOptions.FROM_TWITTER, "twitter_contacts");
    }
    
    static {
        actionKeys = new HashMap<Integer, String>();
        
        actionKeys.put(AddFriendsOptions.ACTION_ADD_FRIENDS, "add-friends");
        actionKeys.put(AddFriendsOptions.ACTION_CHALLENGE, "challenge");
    }
    
    static {
        fromTexts = new HashMap<Integer, String>();
        
        fromTexts.put(AddFriendsOptions.FROM_ADDRESS_BOOK, "Email Contacts");
        fromTexts.put(AddFriendsOptions.FROM_PHONE_BOOK, "Phone Contacts");
        fromTexts.put(AddFriendsOptions.FROM_FACEBOOK, "Facebook Friends");
        fromTexts.put(AddFriendsOptions.FROM_TWITTER, "Twitter Friends");
    }
    
    private String from;
    private String action;
    
    static {
        internalTemplates = new HashMap<Integer, String>();
        
        // Divider for users already on the service; %s takes the source text. For example,
        // Facebook Friends gives Your Facebook Friends on Heyzap, or just Facebook Friends for a
        // challenge.
        internalTemplates.put(AddFriendsOptions.ACTION_ADD_FRIENDS, "Your %s on Heyzap");
        internalTemplates.put(AddFriendsOptions.ACTION_CHALLENGE, "%s");
    }
    
    static {
        externalTemplates = new HashMap<Integer, String>();
        
        // Divider for people to invite. For example, Twitter Friends gives Invite Your Twitter
        // Friends to Join Heyzap when adding friends, or Invite Your Twitter Friends for a
        // challenge.
        externalTemplates.put(AddFriendsOptions.ACTION_ADD_FRIENDS, "Invite Your %s to Join Heyzap");
        externalTemplates.put(AddFriendsOptions.ACTION_CHALLENGE, "Invite Your %s");
    }
    
    private FeedView feedView;
    private HeyzapRequestParams params;
    private int actionType;
    private int fromType;
    private ProgressDialog scanningDialog;
    
    private Game game;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_friends);
        showHeaderBar();
        
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing action falls back to adding friends; game stays null without a game extra.
            actionType = b.getInt("action", AddFriendsOptions.ACTION_ADD_FRIENDS);
            fromType = b.getInt("from");
            game = b.getParcelable("game");
            
            if (Integer.valueOf(b.getInt("action")) != null && game != null) {
                // When a game was passed, the call to action names that game.
                TextView cta = (TextView) findViewById(R.id.cta);
                cta.setText(String.format("Invite your friends to a game of %s!", game.getName()));
            }
        }
        
        action = actionKeys.get(actionType);
        from = fromKeys.get(fromType);
        
        Analytics.event(String.format("%s-from-%s", action, from));
        
        feedView = (FeedView) findViewById(R.id.friends_list);
        feedView.addHeaderView(getLayoutInflater().inflate(R.layout.add_friends_header, null));
        
        params = new HeyzapRequestParams();
        
        // Contact-book sources replace the empty params with the cached address-book params, so
        // the two fields below are added to that object.
        if (fromType == AddFriendsOptions.FROM_ADDRESS_BOOK || fromType == AddFriendsOptions.FROM_PHONE_BOOK) {
            params = ContactCache.instance().getAddressBookParams();
        }
        
        params.put("action_type", action);
        params.put("include_already_following", "true");
        Logger.log(params);
        
        // The first load happens here. onRefresh clears the feed each time, so later refreshes do
        // not duplicate rows.
        onRefresh();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void done(View v) {
        finish();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Entries in the internal array become User objects; any other list name gives ExternalUser.
     */
    private UserIdentifier createUser(String listName, JSONObject json) throws JSONException {
        if (listName.equals("internal")) {
            return new User(json);
        } 
        else {
            return new ExternalUser(json);
        }
    }

    /**
     * Builds the outside-contacts group for the two contact-book sources from the local
     * ContactCache, not from the reply's user arrays. The reply supplies only internal_emails,
     * which are used to leave out contacts already on the service.
     */
    private List<Feedlette> getEmailOrPhoneFeedlettes(JSONObject response, String divider) {
        Set<String> internalEmails = new HashSet<String>();
        
        List<Feedlette> feedlettes = new ArrayList<Feedlette>();
        List<ContactUser> contacts;
        List<ViralFeedlette> viralFeedlettes = new ArrayList<ViralFeedlette>();
        // internal_emails is read only when adding friends; a missing array leaves the set empty,
        // so no contact is filtered out.
        if (actionType == AddFriendsOptions.ACTION_ADD_FRIENDS) {
            try {
                JSONArray only_internal_emails = response.getJSONArray("internal_emails");
                for(int i = 0; i < only_internal_emails.length(); i++) {
                    try {
                        internalEmails.add(only_internal_emails.getString(i));
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }            
            } catch(JSONException e) {
            }
        }
        if (fromType == AddFriendsOptions.FROM_ADDRESS_BOOK) {
            // Email contacts are filtered by getContacts using the set; phone contacts are
            // filtered in the loop below.
            contacts = ContactCache.instance().getContacts(internalEmails);
        } else {
            contacts = ContactCache.instance().getMostContactedPhoneNumbers(getApplicationContext());
            // Drop contacts that are already on the service
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).hasEmail(internalEmails)) {
                    contacts.remove(i);
                    // Stepping back keeps the index on the element that slid into the removed
                    // slot. For example, removing index 2 moves the old index 3 to 2, which is
                    // checked next.
                    i--;
                }
            }
        }
        String game_logical_package = null;
        for (ContactUser user : contacts) {
            if (game != null) {
                game_logical_package = game.getLogicalPackage();
            }
            viralFeedlettes.add(new ViralFeedlette(user, actionType, game_logical_package));
        }
        
        if(viralFeedlettes.size() > 0) {
            // The divider leads the group. Only the email source, when adding friends, gets an All
            // Email Contacts row before the individual contacts.
            feedlettes.add(0, new DividerFeedlette(divider));
            if(actionType == AddFriendsOptions.ACTION_ADD_FRIENDS && fromType == AddFriendsOptions.FROM_ADDRESS_BOOK) {
                feedlettes.add(new MultiViralFeedlette(viralFeedlettes, "All Email Contacts"));
            }
            feedlettes.addAll(viralFeedlettes);
        }

        return feedlettes;
    }

    /**
     * Runs on a background thread.
     * 
     * [listName] selects the JSON array and whether an add-all entry is shown.
     */
    private List<Feedlette> getFeedlettes(JSONObject response, String listName, String divider){
        List<Feedlette> feedlettes = new ArrayList<Feedlette>();
        List<ViralFeedlette> viralFeedlettes = new ArrayList<ViralFeedlette>();
        JSONArray array;
        String game_logical_package = null;
        try {
            array = response.getJSONArray(listName);
        } catch (JSONException e) {
            // A missing array gives an empty list, so that group gets no divider.
            return feedlettes;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                if (game != null) {
                    game_logical_package = game.getLogicalPackage();
                }
                // An entry that is not an object, or that a user constructor rejects with
                // JSONException, is skipped and the remaining entries still load.
                viralFeedlettes.add(new ViralFeedlette(createUser(listName, array.getJSONObject(i)), actionType, game_logical_package));
            } catch (JSONException e) {
            }
        }
        // Empty groups get no divider; the add-all row appears only for users already on the
        // service while adding friends.
        if(viralFeedlettes.size()>0) {
            feedlettes.add(new DividerFeedlette(divider));
            if(actionType == AddFriendsOptions.ACTION_ADD_FRIENDS && listName.equals("internal")) {
                feedlettes.add(new MultiViralFeedlette(viralFeedlettes, "All Friends on Heyzap"));
            }
            feedlettes.addAll(viralFeedlettes);
        }
        return feedlettes;
    }
    
    private void setScanning(boolean scanning) {
        if (scanning) {
            try {
                // No title, indeterminate, and cancelable by the user; any Throwable from showing
                // or dismissing is swallowed, leaving scanningDialog unchanged.
                scanningDialog = ProgressDialog.show(AddFriends.this, "", "Finding your friends...", true, true);
            } catch (Throwable e) {
            }
        }
        else {
            if (scanningDialog != null && scanningDialog.isShowing()) {
                try {
                    scanningDialog.dismiss();
                } catch (Throwable e) {
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Clearing first lets each refresh rebuild the list from scratch.
        feedView.clear();
        
        setScanning(true);
        
        Logger.trace("AddFriends onReferesh called");
                HeyzapRestClient.post(this, endpoints.get(fromType), params, 
                new HeyzapResponseHandler() {
                    @Override
                    public void onFailure(Throwable error) {
                        // The failure state is shown only while the progress dialog is still up;
                        // if the dialog never appeared or was cancelled, the feed stays empty.
                        if (scanningDialog != null && scanningDialog.isShowing()) {
                            scanningDialog.dismiss();
                            feedView.connectAdapter();
                            feedView.add(new ViewFeedlette(feedView, R.layout.failed_empty_state));
                        }
                    }
                    
                    @Override
                    public void onSuccess(JSONObject response) {

                        // Building the rows reads the contact cache and walks the reply, so it
                        // runs off the UI thread; views are touched only inside the posted
                        // Runnable.
                        new Thread() {
                            public void run() {
                                String internalText = String.format(AddFriends.internalTemplates.get(actionType), fromTexts.get(fromType));
                                String externalText = String.format(AddFriends.externalTemplates.get(actionType), fromTexts.get(fromType));

                                List<Feedlette> feedlettes = new ArrayList<Feedlette>();

                                // Contact-book sources show users already on the service only when
                                // adding friends, then contacts from the cache. Facebook and
                                // Twitter show the internal array, then the external array.
                                if (fromType == AddFriendsOptions.FROM_ADDRESS_BOOK || fromType == AddFriendsOptions.FROM_PHONE_BOOK) {
                                    if (actionType == AddFriendsOptions.ACTION_ADD_FRIENDS) {
                                        feedlettes.addAll(getFeedlettes(response, "internal", internalText));
                                    }
                                    feedlettes.addAll(getEmailOrPhoneFeedlettes(response, externalText));

                                } else {
                                    feedlettes.addAll(getFeedlettes(response, "internal", internalText));
                                    feedlettes.addAll(getFeedlettes(response, "external", externalText));
                                }
                                // A final copy so the Runnable below can capture it.
                                final List<Feedlette> feed = new ArrayList<Feedlette>(feedlettes);  
                                    FeedView friendsList = (FeedView) findViewById(R.id.friends_list);
                                    
                                    // post runs the Runnable on the UI thread, where the dialog is
                                    // dismissed and the adapter attached.
                                    friendsList.post(new Runnable() {
                                            public void run() {
                                                setScanning(false);
                                                // When every group came back empty, the search empty
                                                // state is shown instead of a row adapter.
                                                if(feed.size()>0) {
                                                    feedView.connectFastAdapter(feed);
                                                    
                                                } else {
                                                    feedView.connectAdapter();
                                                    feedView.add(new ViewFeedlette(feedView, R.layout.search_empty_state));
                                                }
                                            }
                                    });
                            }                                               
                        }.start();
                    }
                });            
    }
}
