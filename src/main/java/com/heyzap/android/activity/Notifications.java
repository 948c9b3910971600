/*
 * Opens the notifications list. When launched from the Android notification bar, it first records
 * an analytics event tagged with the notification type. It then clears the current user's unread
 * count, sets up the header and title bars, and loads "get_notifications" into the WebFeedView.
 * The request flags notification_screen=1, and each item is rendered with NotificationFeedlette.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.NotificationFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

public class Notifications extends HeyzapActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Defaults to false, so a launch without this flag records no analytics event.
			if(extras.getBoolean("fromAndroidNotificationsBar", false)){
				HashMap<String, String> props = new HashMap<String, String>();
				props.put("notification_type", extras.getString("fromAndroidNotificationBarType"));

				Analytics.event("notifications-view-from-android-notification-bar", props);
				Logger.log("props", props);
			}
		}
		
		CurrentUser u = CurrentUser.get();
		// With no current user, there is no count to clear and the list still loads.
		if(u != null){
			u.clearUnreadNotificationCount();
		}
		
		this.showHeaderBar();
		this.showTitleBar("Notifications");
		
		
		HeyzapRequestParams p = new HeyzapRequestParams();
		p.put("notification_screen", "1");
		
		WebFeedView notificationsList = (WebFeedView)this.findViewById(R.id.notifications_list);
		notificationsList.setFeedletteClass(NotificationFeedlette.class);
		notificationsList.setEmptyLoadedText("No notifications yet");
		
		notificationsList.setStreamObjectName("notifications");
		// Called last, after the feedlette class, empty text and stream name are set, so the
		// response is parsed with that configuration.
		notificationsList.load("get_notifications", p);

	}
	
	public void onResume(){
		super.onResume();
	}
}
