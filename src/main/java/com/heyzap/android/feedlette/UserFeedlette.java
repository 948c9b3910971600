/*
 * Shows a user as a row with an icon, a name and one action area, which can be a follow button, a
 * spinner, a done marker, a toggle, or nothing. actionState remembers which of these applies, and
 * each render reapplies it to whichever view the list supplies, so the state survives row
 * recycling. The follow flow moves from SHOW to LOADING on tap. It moves to COMPLETE on server
 * success, which also queues badge dialogs and bumps the following count, and back to SHOW on
 * failure. Tapping the name or icon defers to an outside click listener if one is set; otherwise
 * it opens UserDetails.
 */
package com.heyzap.android.feedlette;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.heyzap.android.R;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.dialog.BadgeDialog;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.DialogQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a {@link UserIdentifier}.
 */
public class UserFeedlette extends Feedlette {
    /**
     * Values of actionState, each matched to one set* method. render maps any unlisted value to
     * hidden.
     */
    protected static final int ACTION_STATE_HIDDEN = 0;
    protected static final int ACTION_STATE_SHOW = 1;
    protected static final int ACTION_STATE_LOADING = 2;
    protected static final int ACTION_STATE_COMPLETE = 3;
    protected static final int ACTION_STATE_TOGGLE = 4;
    public UserIdentifier user;
    protected String displayName;
    protected String actionLabel;
    protected SmartImage icon;
    protected View.OnClickListener actionListener;
    protected View.OnClickListener userClickListener;
    protected int actionState = ACTION_STATE_HIDDEN;
    /**
     * Survives re-rendering: render copies it into the toggle, and each toggle click writes it
     * back.
     */
    protected boolean toggleChecked = true;
    protected Long contactId;
    protected boolean userClickEnabled = false;
    public View view;
    
    protected boolean alternateButtonStyle = false;

   
    public UserFeedlette() {
        super(R.layout.user_feedlette);
        init();
    }
    
    public UserFeedlette(UserIdentifier user) {
    	super(R.layout.user_feedlette);
    	init(user);
    }
    
    /**
     * JSON that fails to parse leaves an empty placeholder with no user, name or icon.
     */
    public UserFeedlette(JSONObject data) {
    	super(R.layout.user_feedlette);
    	try {
			User user = new User(data);
			init(user);
		} catch (JSONException e) {
			init();
		}
    }

    /**
     * Logs the action every time. For registered users it also logs a milestone event when the
     * per-user count is 1, 2, 10, 100 or 200; for example, a count of 10 logs "user-followed-10".
     */
    private void doAnalytics(String action) {
    	Analytics.event(action);
    	if (CurrentUser.isRegistered()) {
	    	int count = CurrentUser.get().getAndIncrementAnalyticsCount(String.format(action), 1);
	    	if (count == 1 || count == 2 || count == 10 || count == 100 || count == 200) {
	    		Analytics.event(String.format("%s-%d", action, count));
	    	}
    	}
    }

	/**
     * Shared initialization; used on its own when there's no {@link UserIdentifier} -- just a empty placeholder.
     */
    private void init() {
    	/* Don't show follow button on users who are already following */
    	if (user instanceof User) {
    		User u = (User) user;
    		// The follow button is offered only to a registered viewer, never on the viewer's own
    		// row, and never for someone already followed. Passing null to setShow records the
    		// state without touching any view, because none exists yet.
    		if (CurrentUser.isRegistered() && !CurrentUser.matchesUsername(u.getUsername()) && !u.isFollowing()) {
    			setShow(null);
    			actionLabel = "Follow";
    		}
    	}
        
    	// init always enables user clicks, so a caller that wants them off must call
    	// setUserClickEnabled after construction.
    	setUserClickEnabled(true);
        
        userClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both listeners pass the clicked view's parent, which is the container the set*
				// methods search for the action controls.
				onUserClicked((View) v.getParent());
			}
        };
        
        actionListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Taps outside the SHOW state are ignored, so a follow request cannot be sent
            	// twice while the row is loading or already done.
            	if (actionState == ACTION_STATE_SHOW) {
            		onActionClicked((View) v.getParent());
            	}
                
            }
        };
    }

    /**
     * Initialization for when there is a real {@link UserIdentifier}
     * @param user The user to display in the feedlette
     */
    private void init(UserIdentifier user) {    	
        displayName = user.getDisplayName();
        
        icon = user.getIcon();
        this.user = user;
        
        if (user instanceof User) {
        	getExtras().putParcelable("user", (User) user);
        }
        
        init();
    }

    public void onActionClicked(final View v) {
        // Unregistered users get no feedback; the tap is simply dropped.
        if (!CurrentUser.isRegistered()) {
            return;
        }
        
    	doAnalytics("user-followed");
        
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("method", user.getMethod());
        params.put("key", user.getKey());
        // The row shows progress until the request ends; a failure offers the button again.
        setLoading(v);
        HeyzapRestClient.post(v.getContext(), "follow", params, new HeyzapResponseHandler() {
        	
        	@Override
        	public void onSuccess(JSONObject response){
        		actionState = ACTION_STATE_COMPLETE;
        		setComplete(v);
        		// Handle badges
    			for (final Badge badge : BadgeQueue.pullBadgesFromJSON(response)) {
    				DialogQueue.instance().add(new DialogQueue.FutureDialog() {
						@Override
						public Dialog build(Context context) {
							return new BadgeDialog(context, badge);
						}
    				});
    			}
    			
    			CurrentUser.get().incrementFollowing();
            }

        	@Override
        	public void onFailure(Throwable error) {
        		super.onFailure(error);
        		setShow(v);
        	}
        });
    }

    public void onUserClicked(View v) {
    	if (getOnClickListener() != null) {
    		getOnClickListener().onClick(v);
    	} else if (user instanceof User) {
    		Context context;
    		try {
    			// If any parent in the chain is null, the tap is silently ignored.
    			context = ((View) v.getParent().getParent()).getContext();
    		} catch (NullPointerException e) {
    			// getParent() can be null in some cases
    			return;
    		}
    		
    		Intent i = new Intent(context, UserDetails.class);
    		i.putExtra("user", (User) user);
    		context.startActivity(i);
    	}
    }

	@Override
    public View render(View v, Context context) {
	    this.view = super.render(v, context);
		
	    final View feedletteView = view;
		
		SmartImageView iconView = (SmartImageView) view.findViewById(R.id.user_icon);
		iconView.setImage(icon, R.drawable.default_user_photo);

		TextView nameView = (TextView) view.findViewById(R.id.user_name);
		nameView.setText(displayName);

		// Listeners are only added, never removed. A recycled view that gained them while enabled
		// keeps them after clicks are disabled.
		if (userClickEnabled) {
			nameView.setOnClickListener(userClickListener);
			iconView.setOnClickListener(userClickListener);
		}

		ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.toggle_button);
		toggleButton.setChecked(toggleChecked);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleChecked = ((ToggleButton) v).isChecked();
			}}
		);
		
		// Overrides the icon set just above with the add-friends image and recolors the add
		// button.
		if (alternateButtonStyle) {
			Button addButton = (Button) view.findViewById(R.id.add_button);
			addButton.setBackgroundResource(R.drawable.btn_orange_drawable);

			SmartImageView imageView = (SmartImageView) view.findViewById(R.id.user_icon);
			imageView.setImageResource(R.drawable.add_friends_photo_50);
		}
		
		// Reapplies the remembered state to this possibly recycled view.
		switch (actionState) {
			case ACTION_STATE_SHOW:
				setShow(feedletteView);
				break;
			case ACTION_STATE_LOADING:
				setLoading(feedletteView);
				break;
			case ACTION_STATE_COMPLETE:
				setComplete(feedletteView);
				break;
			case ACTION_STATE_TOGGLE:
				setShowToggle(feedletteView);
				break;
			default:
				setHide(feedletteView);
				break;
		}

		return feedletteView;
    }
	
	public void setAlternateButtonStyle() {
		alternateButtonStyle = true;
	}
    
    /**
     * Every set* method records the state before touching views. With a view, it shows at most one
     * of the four action controls and hides the rest; setHide hides all four.
     */
    protected void setShow(View v) {
    	actionState = ACTION_STATE_SHOW;
		if (v != null) {
			Button addButton = (Button) v.findViewById(R.id.add_button);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(actionListener);
			addButton.setText(actionLabel);
			
			v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_progress).setVisibility(View.GONE);
			v.findViewById(R.id.add_complete).setVisibility(View.GONE);
		}
    }
    
    protected void setShowToggle(View v) {
    	actionState = ACTION_STATE_TOGGLE;
		if (v != null) {
			v.findViewById(R.id.toggle_button).setVisibility(View.VISIBLE);
			v.findViewById(R.id.add_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_progress).setVisibility(View.GONE);
			v.findViewById(R.id.add_complete).setVisibility(View.GONE);
		}
    }
    
    protected void setComplete(View v) {
    	actionState = ACTION_STATE_COMPLETE;
		if (v != null) {
			v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_progress).setVisibility(View.GONE);
			v.findViewById(R.id.add_complete).setVisibility(View.VISIBLE);
		}
    }
    
    protected void setHide(View v) {
    	actionState = ACTION_STATE_HIDDEN;
		if (v != null) {
			v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_progress).setVisibility(View.GONE);
			v.findViewById(R.id.add_complete).setVisibility(View.GONE);
		}
    }
    
    protected void setLoading(View v) {
    	actionState = ACTION_STATE_LOADING;
		if (v != null) {
			v.findViewById(R.id.toggle_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_button).setVisibility(View.GONE);
			v.findViewById(R.id.add_progress).setVisibility(View.VISIBLE);
			v.findViewById(R.id.add_complete).setVisibility(View.GONE);
		}
    }

    @Override
    public String toString() {
        // Returns null for a placeholder built without a user.
        return displayName;
    }
    
    public void setUserClickEnabled(boolean enabled) {
    	userClickEnabled = enabled;
    }
}
