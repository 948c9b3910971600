/*
 * Builds a horizontal top bar: a logo that returns to CheckinHub, a weighted spacer, a loading
 * spinner and a row of action buttons, which can include a notifications icon with a count badge.
 * The notification and loading counts are static, shared by every instance and guarded by the
 * class lock. Callers register one instance with setVisibleActionBarView, and the static setters
 * and counters then refresh only that instance. Refreshes go through View.post, so the static
 * methods can be called off the UI thread, and each posted Runnable reads the counts when it runs
 * rather than when it was posted. fetchNotifications asks the server for the count and passes it
 * to setNotificationCount.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.Notifications;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionBarView extends LinearLayout {
	
	private ImageView logoView;
	private LinearLayout actionButtonView;
	private FrameLayout notificationIconView;
	private TextView notificationCountView;
	private ProgressBar loadingSpinnerView;

	private static final int ACTION_BUTTON_WIDTH = 52;
	private static final int SPINNER_SIZE = 24;

	/**
	 * The one instance the static setters and counters refresh; other instances change only when
	 * their own update methods run.
	 */
	private static ActionBarView visibleActionBarView = null;
	private static int notificationCount = 0;
	/**
	 * Number of loads in progress; the spinner shows while it is above zero, e.g. two increments
	 * and one decrement leave 1 and keep it visible.
	 */
	private static int loadingCount = 0;

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionBarView(Context context) {
		super(context);
		init(context);
	}
	
	public void clearActionButtons() {
		actionButtonView.removeAllViews();
	}
	
	/**
	 * Inserts the icon and then a divider, both at index 0, so each button ends up with a divider
	 * on its left and the newest button is leftmost: adding A then B gives [divider, B, divider,
	 * A].
	 */
	public void addActionButton(int inDrawable, OnClickListener listener) {
		
		ImageView icon = new ImageView(getContext());
		icon.setImageResource(inDrawable);
		icon.setOnClickListener(listener);
		icon.setScaleType(ScaleType.CENTER);
		
		ImageView dividerView = new ImageView(getContext());
		dividerView.setImageResource(R.drawable.ic_divider);
		
		actionButtonView.addView(icon, 0, new LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.MATCH_PARENT));
		actionButtonView.addView(dividerView, 0, new LayoutParams(Utils.getScaledSize(3), LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inserts a caller-built view at the front of the row at wrap-content size with no divider;
	 * any click listener already on the view is replaced.
	 */
	public void addActionButton(View view, OnClickListener listener) {

		view.setOnClickListener(listener);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		actionButtonView.addView(view, 0, params);
	}

	public void addNotificationsButton() {

		// The icon and its count badge share this FrameLayout so the badge can sit over the icon's
		// top-right corner.
		notificationIconView = new FrameLayout(getContext());
		ImageView icon = new ImageView(getContext());
		icon.setImageResource(R.drawable.ic_world);
		icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unregistered users get no response; otherwise the event name records whether a
				// count was pending.
				if (!CurrentUser.isRegistered()) {
					return;
				}
				
				if (notificationCount == 0) {
					Analytics.event("top-bar-notification-click-empty");
				} else {
					Analytics.event("top-bar-notification-click-red");
				}
				
				Intent intent = new Intent(getContext(), Notifications.class);
				getContext().startActivity(intent);
			}
		});
		
		notificationIconView.addView(icon, 0, new LayoutParams(Utils.getScaledSize(ACTION_BUTTON_WIDTH), LayoutParams.WRAP_CONTENT));
		// Appended without an index, so the notification frame sits right of all earlier buttons,
		// while later addActionButton calls insert to its left.
		actionButtonView.addView(notificationIconView);

		notificationCountView = new TextView(getContext());
		notificationCountView.setGravity(Gravity.CENTER_HORIZONTAL);
		// Stays hidden until updateNotifications sees a nonzero count.
		notificationCountView.setVisibility(View.GONE);
		notificationCountView.setTextColor(Color.WHITE);
		notificationCountView.setBackgroundResource(R.drawable.notify_alert);
		notificationCountView.setTextSize(12);
		notificationCountView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		params.setMargins(0, 0, Utils.getScaledSize(5), 0);
		
		notificationIconView.addView(notificationCountView, params);

		ImageView dividerView = new ImageView(getContext());
		dividerView.setImageResource(R.drawable.ic_divider);
		
		// Inserted at the front of the row, not beside the notification frame.
		actionButtonView.addView(dividerView, 0, new LayoutParams(Utils.getScaledSize(3), LayoutParams.MATCH_PARENT));
		
		// Applies the current registration state and count at once instead of waiting for the next
		// setNotificationCount.
		updateNotifications();
	}

	public void init(Context context) {
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.action_bar_bg);

		logoView = new ImageView(context);
		logoView.setImageResource(R.drawable.logo_top);
		logoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), CheckinHub.class);
				// CLEAR_TOP finishes the activities stacked above an existing CheckinHub instead
				// of adding another one on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				view.getContext().startActivity(intent);
			}
		});

		addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getScaledSize(30)));

		View viewSpacer = new View(context);
		// Zero width with weight 1 makes the spacer take all leftover width, pushing the spinner
		// and the action buttons to the right edge.
		addView(viewSpacer, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		// Put the spinner after the spacer so it shows up on the RIGHT side of the screen 
		loadingSpinnerView = new ProgressBar(context);
		loadingSpinnerView.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_white));
		
		LayoutParams loadingParams = new LayoutParams(Utils.getScaledSize(SPINNER_SIZE), Utils.getScaledSize(SPINNER_SIZE));
		loadingParams.setMargins(0,0,Utils.getScaledSize(12), 0);
		
		addView(loadingSpinnerView, loadingParams);
		

		actionButtonView = new LinearLayout(context);
		actionButtonView.setGravity(Gravity.CENTER_VERTICAL);
		addView(actionButtonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		updateNotifications();
	}

	/**
	 * The change runs later on the view's thread, so several quick count changes settle on the
	 * latest loadingCount.
	 */
	public void updateLoadingSpinnerVisibility() {
		if (loadingSpinnerView != null) {
			loadingSpinnerView.post(new Runnable() {
				public void run() {
					if (loadingCount > 0) {
		                                loadingSpinnerView.setVisibility(View.VISIBLE);
		                        } else {
		                                loadingSpinnerView.setVisibility(View.GONE);
		                        }
				}
			});
		}
	}

	/**
	 * Hides the whole icon frame for unregistered users; otherwise shows it, and shows the badge
	 * only for a nonzero count. Has no effect until addNotificationsButton has created the frame.
	 */
	public void updateNotifications() {
		if (notificationIconView != null) {
			notificationIconView.post(new Runnable() {
				public void run() {
					if (!CurrentUser.isRegistered()) {
						notificationIconView.setVisibility(View.GONE);
					} else {
						notificationIconView.setVisibility(View.VISIBLE);
						if (notificationCount == 0) {
							notificationCountView.setVisibility(View.GONE);
						} else {
							notificationCountView.setText(String.valueOf(notificationCount));
							notificationCountView.setVisibility(View.VISIBLE);        
						}
					}
				}
			});
		}
	}

	public static void fetchNotifications() {
		synchronized (ActionBarView.class) {
			// On success the response's notification_count integer becomes the shared count; a
			// missing or non-integer field only prints the stack trace and leaves the count as it
			// was.
			HeyzapRestClient.get(null, "notification_count", new HeyzapResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						ActionBarView.setNotificationCount(response.getInt("notification_count"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.setNotifyOnError(false));
		}
	}

	/**
	 * Same registration check and analytics events as the notification icon's listener, for
	 * callers that have only a Context.
	 */
	public static void gotoNotifications(Context ctx) {
		if (!CurrentUser.isRegistered()) {
			return;
		}

		if (notificationCount == 0) {
			Analytics.event("top-bar-notification-click-empty");
		} else {
			Analytics.event("top-bar-notification-click-red");
		}

		Intent intent = new Intent(ctx, Notifications.class);
		ctx.startActivity(intent);
	}

	/**
	 * Stores the count and refreshes the registered view; other instances pick it up on their next
	 * updateNotifications.
	 */
	public static void setNotificationCount(int inNotificationCount) {
		synchronized (ActionBarView.class) {
			notificationCount = inNotificationCount;
			if (visibleActionBarView != null) {
				visibleActionBarView.updateNotifications();
			}
		}
	}

	/**
	 * Registers the instance the static methods refresh and syncs its spinner and badge with the
	 * current counts right away; the argument is dereferenced, so it must not be null.
	 */
	public static void setVisibleActionBarView(ActionBarView inView) {
		synchronized (ActionBarView.class) {
			visibleActionBarView = inView;
			visibleActionBarView.updateLoadingSpinnerVisibility();
			visibleActionBarView.updateNotifications();
		}
	}
	
	public static void incrementLoadingCount() {
		synchronized (ActionBarView.class) {
			++loadingCount;
			if (visibleActionBarView != null) {
				visibleActionBarView.updateLoadingSpinnerVisibility();
			}
		}
	}
	
	public static void decrementLoadingCount() {
		synchronized (ActionBarView.class) {
			--loadingCount;
			if (visibleActionBarView != null) {
				visibleActionBarView.updateLoadingSpinnerVisibility();
			}
		}	
	}
	
	/**
	 * Sets the count back to zero, which hides the spinner however many increments were left
	 * unmatched.
	 */
	public static void resetLoadingCount() {
		synchronized (ActionBarView.class) {		
			loadingCount = 0;
			if (visibleActionBarView != null) {
				visibleActionBarView.updateLoadingSpinnerVisibility();
			}
		}
	}

}
