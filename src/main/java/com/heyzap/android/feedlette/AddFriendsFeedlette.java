/*
 * A feed row that sends the user to the add-friends options screen. The same listener is set on
 * the row's button and on the feedlette itself, so a tap on either one logs the event and starts
 * AddFriendsOptions.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.heyzap.android.R;
import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.util.Analytics;

public class AddFriendsFeedlette extends Feedlette {
    
    public AddFriendsFeedlette() {
        super(R.layout.add_friends_feedlette);
    }
    
    @Override
    public View render(View convertView, final Context context) {
        // The base render inflates or reuses the add_friends_feedlette layout passed to the
        // constructor. The button lookup below depends on that layout.
        View view = super.render(convertView, context);
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.event("add-friends-feedlette-clicked");
                // Uses the context passed to render, which is captured as final so the listener
                // can start the activity later.
                context.startActivity(new Intent(context, AddFriendsOptions.class));
                
            }
        };

        Button button = (Button) view.findViewById(R.id.add_friends_button);
        button.setOnClickListener(clickListener);

        // This registers the same listener on the feedlette, so a tap on the row and a tap on the
        // button behave the same way.
        setOnClickListener(clickListener);
        
        return view;
    }
}
