/*
 * Builds a feed row that lets the current user follow, invite or challenge one person reached by a
 * contact method such as email, phone or a Heyzap account. init turns the method and action type
 * into an action word, a button label and an analytics label. A button click logs analytics and
 * shows loading, then either sends an SMS with text fetched from the server or posts to a server
 * path named by the action. Success marks the row complete. Follow and invite completions are also
 * kept in a static map keyed by action and display name, so rows rebuilt later start out complete.
 */
package com.heyzap.android.feedlette;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.dialog.BadgeDialog;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.DialogQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViralFeedlette extends UserFeedlette {

    /**
     * One of "follow", "invite" or "challenge", set by init from getAction; it also names the
     * server path that onEmailInvite posts to.
     */
    public String action;
    public int actionType;
    /**
     * SMS text from the get_sms response; null until the first successful fetch.
     */
    private String message;
    /**
     * When set, the server post carries it as logical_for_game_package.
     */
    public String logicalPackage = null;
    private static Map<String, String> labels = new HashMap<String, String>();
    private static Map<String, String> analyticsTemplates = new HashMap<String, String>();
    private static Map<String, String> abbreviations = new HashMap<String, String>();
    /**
     * Shared by every instance, with keys such as "follow-" plus the display name, so a completion
     * outlives the row object that made it.
     */
    private static HashMap<String,Boolean> completionCache = new HashMap<String,Boolean>();
    private String analyticsLabel;
    public HeyzapActivity context;

    static {
        // Short method tags for analytics labels; a method missing here is formatted by
        // String.format as "null".
        abbreviations.put("email", "email");
        abbreviations.put("phone", "sms");
        abbreviations.put("facebook", "fb");
        abbreviations.put("twitter", "tw");
        abbreviations.put("heyzap", "user");

        // Each template takes the abbreviated method: invite by twitter gives "invite-sent-tw",
        // follow by heyzap gives "user-followed", challenge by phone gives "challenge-sent-sms".
        analyticsTemplates.put("invite", "invite-sent-%s");
        analyticsTemplates.put("follow", "%s-followed");
        analyticsTemplates.put("challenge", "challenge-sent-%s");

        // challenge shares the Invite label, so on the button it differs from invite only by its
        // server path and analytics.
        labels.put("invite", "Invite");
        labels.put("follow", "Follow");
        labels.put("challenge", "Invite");

        completionCache = new HashMap();
    }

    public ViralFeedlette(UserIdentifier user, int actionType, String logicalPackage) {
        super(user);
        this.logicalPackage = logicalPackage;
        this.user = user;
        this.actionType = actionType;
        // init must run after user and actionType are set, since getAction reads both.
        this.init();
    }

    public ViralFeedlette(UserIdentifier user, int actionType) {
        this(user, actionType, null);
    }

    public void setLogicalPackage(String logicalPackage) {
        this.logicalPackage = logicalPackage;
    }

    public ViralFeedlette(JSONObject userJSON) {
        super(userJSON);
        // Rows built from JSON use ACTION_ADD_FRIENDS. Only ACTION_CHALLENGE means challenge, so
        // these rows become follow or invite by method.
        this.actionType = AddFriendsOptions.ACTION_ADD_FRIENDS;
        this.init();
    }

    /**
     * ACTION_CHALLENGE gives challenge whatever the method. Otherwise method "heyzap" gives follow
     * and any other method gives invite.
     */
    public String getAction(UserIdentifier user, int actionType) {
        if (actionType==AddFriendsOptions.ACTION_CHALLENGE) return "challenge";
        if (user.getMethod().equals("heyzap")) {
            return "follow";
        } else {
            return "invite";
        }
    }

    private void init() {
        // Starts visible with no view yet; the completion check below may then switch the row to
        // complete.
        this.setShow(null);
        this.action = this.getAction(this.user, this.actionType);
        this.actionLabel = this.labels.get(action);
        String analyticTemplate = this.analyticsTemplates.get(this.action);
        this.analyticsLabel = String.format(analyticTemplate, this.abbreviations.get(this.user.getMethod()));
        this.setUserClickEnabled(true);
        // A follow of someone already followed, or a follow or invite already in completionCache,
        // starts complete; setComplete is called with no view and records the state again.
        if (this.getComplete()) {
            this.setComplete(null);
        }
    }

    public void onActionClicked(View v) {
        // Analytics are logged before the send, so a send that later fails still counts.
        this.doAnalytics();
        this.setLoading(v);

        // Only phone goes out as an SMS from the device; email, facebook, twitter and heyzap all
        // go through the server post.
        if (this.user.getMethod().equals("phone")) {
            this.onPhoneInvite(v);
        } else {
            this.onEmailInvite(v);
        }
    }

    public void onUserClicked(View v) {
        // Only follow rows open a profile, using the row view's grandparent for a context; if the
        // view is detached, the lookup throws and the click is ignored.
        if (action.equals("follow")) {
            Context context;
            try {
                context = ((View)v.getParent().getParent()).getContext();
            } catch (NullPointerException e) {
                return;
            }
            Intent intent = new Intent(context, UserDetails.class);
            intent.putExtra("user", (User)this.user);
            context.startActivity(intent);
        }
    }

    private void doAnalytics() {
        Analytics.event(this.analyticsLabel);
        // follow has no generic event; invite and challenge also log "invite-sent" or
        // "challenge-sent".
        if(!action.equals("follow")) {
            Analytics.event(String.format("%s-sent", action));
        }

        // Milestone events fire only for registered users, when the per-label count is 1, 2, 10,
        // 100 or 200, giving for example "invite-sent-tw-10".
        if (CurrentUser.isRegistered()) {
            int count = CurrentUser.get().getAndIncrementAnalyticsCount(String.format(this.analyticsLabel), 1);
            if (count==1 || count==2 ||  count==10 || count==100 || count==200) {
                Analytics.event(String.format("%s-%d", this.analyticsLabel, count));
            }
        }
    }

    public boolean getComplete() {
        Boolean isCompleted = false;
        if(action.equals("follow") && ((User)this.user).isFollowing()) return true;
        // A challenge is never looked up here, so getComplete returns false for it; an unseen key
        // gives null, which becomes false below.
        if ((action.equals("follow") || action.equals("invite"))) {
            isCompleted = completionCache.get(String.format("%s-%s", action, this.displayName));
        }
        if(isCompleted==null) isCompleted = false;
        return isCompleted;
    }

    private void onEmailInvite(final View v) {
        HeyzapRequestParams p = new HeyzapRequestParams();
        p.put("method", this.user.getMethod());
        p.put("key", this.user.getKey());

        if (this.logicalPackage != null) {
            p.put("logical_for_game_package", this.logicalPackage);
        }

        // Posts to the path named by the action, with method and key identifying the person.
        HeyzapRestClient.post(v.getContext(), this.action, p, new HeyzapResponseHandler() {
            public void onSuccess(JSONObject response) {
                actionState = ACTION_STATE_COMPLETE;
                setComplete(v);
            
                // Each badge in the response is queued as a dialog that the queue builds later
                // with a context of its own.
                for (final Badge b : BadgeQueue.pullBadgesFromJSON(response)) {
                    DialogQueue.instance().add(new DialogQueue.FutureDialog() {
                		@Override
                		public Dialog build(Context c) {
                			return new BadgeDialog(c, b);
                		}
                    });
                }
                if (action.equals("follow")) {
                    // Keeps the current user's follow count in step without refetching it.
                    CurrentUser.get().incrementFollowing();
                }
            }

            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Shows the button again so the user can retry.
                setShow(v);
            }
        });
    }

    private void onPhoneInvite(final View v) {
        Runnable r = new Runnable() {
            public void run() {
                final ContactUser user = (ContactUser)ViralFeedlette.this.user;
                final Context context = HeyzapApplication.getContext();

                // The actions name the number, so each invite hears only its own reports.
                String SENT = "SMS_SENT_" + user.getKey();
                String DELIVERED = "SMS_DELIVERED_" + user.getKey();

                // Request code and flags are 0; the actions, which include the number, keep these
                // two intents apart from each other and from other invites.
                PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                        new Intent(SENT), 0);

                PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                        new Intent(DELIVERED), 0);

                context.registerReceiver(new BroadcastReceiver(){
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        // Each receiver hears one report, then unregisters. Only failure is acted
                        // on: a toast, and the row is hidden.
                        context.unregisterReceiver(this);
                        switch (getResultCode())
                        {
                            case Activity.RESULT_OK:
                                break;
                            default:
                                Toast.makeText(receiverContext, "The invitation message cound not be sent.", Toast.LENGTH_SHORT).show();
                                ViralFeedlette.this.setHide(v);
                                break;
                        }
                    }
                }, new IntentFilter(SENT));

                context.registerReceiver(new BroadcastReceiver(){
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        context.unregisterReceiver(this);
                        switch (getResultCode())
                        {
                            case Activity.RESULT_OK:
                                break;
                            default:
                                Toast.makeText(receiverContext, "The invitation message cound not be delivered.", Toast.LENGTH_SHORT).show();
                                ViralFeedlette.this.setHide(v);
                                break;
                        }
                    }
                }, new IntentFilter(DELIVERED));

                // Loading is set again because this may run later, after the SMS text has arrived.
                ViralFeedlette.this.setLoading(v);
                SmsManager sm = SmsManager.getDefault();
                try {
                    sm.sendTextMessage(user.getPhoneNumber().getPhoneNumber(), null, ViralFeedlette.this.message, sentPI, deliveredPI);
                    // The row is marked complete once the send is handed off, before any report; a
                    // failure report afterwards hides it.
                    ViralFeedlette.this.setComplete(v);
                } catch (Exception e) {
                    ViralFeedlette.this.setHide(v);
                }
            }
        };

        // The text is fetched once per instance and reused. If the fetch fails or lacks sms_text,
        // the send never runs; a failed fetch offers the button again.
        if (this.message == null) {
            this.getSmsMessage(r);
        } else {
            r.run();
        }
    }

    public View render(View v, Context context) {
        // Kept for getSmsMessage, which sends its request and runs the send through this activity,
        // so the row must render inside a HeyzapActivity before a phone invite.
        this.context = (HeyzapActivity)context;
        return super.render(v, context);
    }

    @Override
    public void setComplete(View v) {
        super.setComplete(v);
        // Challenges are not recorded, matching getComplete, which never looks them up.
        if (action.equals("follow") || action.equals("invite")) {
            completionCache.put(String.format("%s-%s", action, this.displayName), true);
        }
    }

    private void getSmsMessage(final Runnable callback) {
        HeyzapRequestParams p = new HeyzapRequestParams();
        // The request carries ContactCache's phone number, not the invitee's.
        p.put("phone_number", ContactCache.getPhoneNumber());
        HeyzapRestClient.get(this.context, "get_sms", p, new HeyzapResponseHandler() {
            public void onSuccess(JSONObject response) {
                try {
                    ViralFeedlette.this.message = response.getString("sms_text");
                    // runOnUiThread runs the send at once if already on the UI thread, and
                    // otherwise posts it there.
                    ViralFeedlette.this.context.runOnUiThread(callback);
                } catch (JSONException e) {}
            }

            public void onFailure(Throwable error) {
                super.onFailure(error);
                // view is the row's stored view, since this callback has no view of its own.
                setShow(view);
            }
        });
    }

}
