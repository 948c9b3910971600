/*
 * Shows a grid of the badges for the user in the "user" extra. onCreate sets the title and
 * requests "get_badges" for that username, and the response handler hands the JSON to
 * populateBadges. populateBadges lays the badges out in TableRows of COLUMNS cells and pads the
 * last row with empty cells. Each filled cell opens BadgeDetails for its badge.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badges extends HeyzapActivity{
    private static final int COLUMNS = 4;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badges);
        showHeaderBar();

        // The "user" extra is required; both the title and the request use its username.
        this.user = getIntent().getExtras().getParcelable("user");

        if (CurrentUser.matchesUsername(user.getUsername())) {
            showTitleBar("Your Badges");
        } else {
            showTitleBar(user.getDisplayName() + "'s Badges");
        }

        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("for_username", this.user.getUsername());

        HeyzapRestClient.get(this, "get_badges", params,   
                new HeyzapResponseHandler() {
                    public void onSuccess(JSONObject response) {
                        populateBadges(response);
                    }
        }.setLoadingText(this, "Loading badges"));

    }

    public void populateBadges(JSONObject response) {
        TableLayout badgeWrapper = (TableLayout)findViewById(R.id.badges);
        try {
            JSONArray badges = response.getJSONArray("badges");
            TableRow badgeRow = new TableRow(this);

            // The density turns dp sizes into pixels. At density 2.0 the 72 dp icon is 144 px high
            // and the 30 dp name is 60 px.
            float scale = badgeWrapper.getContext().getResources().getDisplayMetrics().density;

            int badgeCount = badges.length();
            // Rounds the cell count up to a whole number of rows. For 9 badges, ceil(9/4.0) = 3
            // rows, which gives 12 cells with 3 empty ones. For 0 badges no rows are made.
            int padBadgeCount = COLUMNS * (int)Math.ceil(badgeCount/(float)COLUMNS);

            for(int i=0; i < padBadgeCount; i++) {

                // A new row starts at each multiple of COLUMNS: i = 0, 4, 8 and so on.
                if(i % COLUMNS == 0) {
                    badgeRow = new TableRow(this);
                    badgeWrapper.addView(badgeRow);
                }

                LinearLayout badgeLayout = new LinearLayout(this);

                // Padding cells with i >= badgeCount stay as empty layouts, so the last row's
                // columns keep the same width as the full rows.
                if(i < badgeCount) {
                    // a badge that fails to parse leaves an empty cell
                    try {
                        final Badge badge = new Badge(badges.getJSONObject(i));

                        SmartImageView image = new SmartImageView(this);
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // An unachieved badge shows only the blank placeholder, never its own
                        // icon.
                        if(badge.hasAchieved()) {
                            image.setImageUrl(badge.getIconUrl(), R.drawable.blank_badge);
                        } else {
                            image.setImageResource(R.drawable.blank_badge);
                        }

                        TextView name = new TextView(this);
                        name.setText(badge.getName());
                        // 0xFFFFFFFF - 0x00AAAAAA = 0xFF555555, an opaque dark grey.
                        name.setTextColor(Color.WHITE - 0xaaaaaa);
                        name.setTypeface(Typeface.DEFAULT_BOLD);
                        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                        badgeLayout.setOrientation(LinearLayout.VERTICAL);
                        // The padding is in raw pixels and is not scaled by density, unlike the
                        // view heights.
                        badgeLayout.setPadding(10, 5, 10, 0);
                        badgeLayout.addView(image, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT, (int)(72*scale)));
                        badgeLayout.addView(name, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT, (int)(30*scale)));

                        badgeLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent(Badges.this, BadgeDetails.class);
                                // The viewed user is passed along, so BadgeDetails can tell
                                // whether it belongs to the current user.
                                intent.putExtra("badge", badge);
                                intent.putExtra("user", Badges.this.user);
                                Badges.this.startActivity(intent);
                            }
                        });
                    } catch (JSONException e) {
                    }

                }

                // A width of 0 with weight 1 gives each cell an equal share of the row, padding
                // cells included.
                badgeRow.addView(badgeLayout, new TableRow.LayoutParams(0,
                            TableRow.LayoutParams.WRAP_CONTENT, 1));
            }

        } catch (JSONException e) {
            // A response without a "badges" array throws before any row is added, so the table
            // stays empty.
            e.printStackTrace();
        }
    }

}
