/*
 * Fetches pending notifications from the server and shows at most one of them in the status bar.
 * checkNotifications requests them, and processNotifications maps each entry's type to a title and
 * target activity. It then filters each entry against activeNotificationTypes and lets a
 * registered PMListener veto private messages. updateActiveNotificationTypes must fill that list
 * from preferences before any reply is processed; the application's start-up task calls it.
 */
package com.heyzap.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.activity.Notifications;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.ActionBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeyzapNotification {
    public static final String NOTIFICATION_RECEIVED = "heyzap_notification_received";

    /**
     * Fixed id, so each notification issued replaces the one already in the status bar.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Base type names that are enabled, matched by substring in processNotifications.
     */
    private static ArrayList<String> activeNotificationTypes;
    private static SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Held weakly so a registered listener can be collected once nothing else references it.
     */
    private static WeakReference<PMListener> pmListener;

    public static void checkNotifications(final Context context) {
        HeyzapRequestParams rp = new HeyzapRequestParams();
        rp.put("status", "true");
        HeyzapRestClient.get(context, "get_notifications", rp, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                processNotifications(result, context);
            }
        });
    }

    private static void processNotifications(JSONObject responseObject, Context context) {
        // extract intent
        Intent intent;

        // extract text
        String title;

        // setup infrastructure to update notifications
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {

            // Any entry missing "type", "message" or a needed "from_user" throws, and the catch
            // below ends processing of the remaining entries.
            JSONArray objects = responseObject.getJSONArray("notifications");
            int issuedNotifications = 0; // to track how many notifications we really issued
            for (int i = 0; i < objects.length(); i++) {
                JSONObject notification = objects.getJSONObject(i);
                // Each entry opens the Notifications activity unless its type picks another;
                // invite_friends switches to AddFriendsOptions.
                intent = new Intent(context, Notifications.class);
                Notification mNotification = new Notification(R.drawable.icon, "Heyzap", System.currentTimeMillis());
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                Context appContext = context.getApplicationContext();
                String type = notification.getString("type");
                if (type.equals("test")) {
                    title = "Test notification";
                } else if (type.equals("comment")) {
                    title = "Comment notification";
                } else if (type.equals("follow") || type.equals("grouped_follow")) {
                    title = "Follow notification";
                } else if (type.equals("friend_checkin")) {
                    title = notification.getJSONObject("from_user").getString("display_name") + " checked-in";
                } else if (type.equals("first_friend_checkin")) {
                    title = notification.getJSONObject("from_user").getString("display_name") + " started a new game";
                } else if (type.equals("invite_friends")) {
                    title = "Invite friends";
                    intent = new Intent(context, AddFriendsOptions.class);
                } else if (type.equals("like")) {
                    title = String.format("%s liked your post", notification.getJSONObject("from_user").getString("display_name"));
                } else if (type.equals("pm")) {
                    title = String.format("New message from %s", notification.getJSONObject("from_user").getString("display_name"));
                } else if (type.equals("boss")) {
                    title = "New Boss";
                } else {
                    // unrecognized notification type, skip it
                    continue;
                }
                // Matches by substring against enabled base names: "grouped_follow" matches
                // "follow", and both "friend_checkin" and "first_friend_checkin" match "checkin",
                // so turning off notify_checkin silences both.
                boolean notify = false;
                for (String activeType : activeNotificationTypes) {
                    if (type.contains(activeType)) {
                        notify=true;
                        break;
                    }
                }
                String message = notification.getString("message");
                intent.putExtra("fromAndroidNotificationsBar", true);
                intent.putExtra("fromAndroidNotificationBarType", type);
                if (notify) {
                    // For private messages, the listener's return value decides whether the status
                    // bar entry is still shown.
                    if (type.equals("pm")) {
                        if (pmListener != null && pmListener.get() != null) {
                            notify = pmListener.get().onMessageReceived(notification);
                        }
                    }
                }
                if (notify) {
                    // only the first notification in the list is shown
                    if (issuedNotifications == 0) {
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                        // replaces its extras with this entry's.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // do update
                        mNotification.setLatestEventInfo(appContext, title, message, contentIntent);
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                        issuedNotifications += 1;
                    }
                }
            }
            // The action bar refetches whenever the reply held entries, even if none was shown.
            if (objects.length() > 0) {
                ActionBarView.fetchNotifications();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void registerPMListener(PMListener listener) {
        pmListener = new WeakReference<PMListener>(listener);
    }

    /**
     * Clears only when the given listener is the current one, so a late unregister from an old
     * listener does not remove a newer registration.
     */
    public static void unregisterPmListener(PMListener listener) {
        if (pmListener != null && pmListener.get() == listener) {
            pmListener = null;
        }
    }
    /**
     * Rebuilds the list from scratch; a type is enabled unless its "notify_<type>" preference is
     * false, and a missing preference counts as enabled.
     */
    public static void updateActiveNotificationTypes() {
        String[] allNotificationTypes = {"comment", "follow", "checkin", "pm", "like", "boss", "test", "invite_friends"};
        activeNotificationTypes = new ArrayList<String>();
        SharedPreferences prefs = PrefsUtils.getPrefs();
        for (String notificationType : allNotificationTypes) {
            if (prefs.getBoolean(String.format("notify_%s", notificationType), true)) {
                activeNotificationTypes.add(notificationType);
            }
        }
    }
    public static abstract class PMListener {
        public abstract boolean onMessageReceived(JSONObject message);
    };
}
