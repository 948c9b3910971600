/*
 * A single row that applies one action, such as a follow, to a whole list of ViralFeedlette rows
 * at once. The action, label and method are copied from the first list entry. Its click listener
 * posts every entry's user key in one request and marks each entry complete while it gathers the
 * keys. The row itself moves from show to loading, then to complete on success or back to the show
 * look on failure.
 */
package com.heyzap.android.feedlette;

import android.view.View;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowAllFeedlette extends UserFeedlette {

  private String action;
  private String method;
  List<ViralFeedlette> feedlettes;
  
  public FollowAllFeedlette(List<ViralFeedlette> feedlettes, String title) {
    super();

    this.feedlettes = feedlettes;

    this.actionState = ACTION_STATE_SHOW;
    // The list must hold at least one entry, since get(0) throws on an empty list. Only this first
    // entry's action and method are sent for the whole batch.
    this.action = feedlettes.get(0).action;
    // For example, an entry labelled Follow gives the button text Follow All.
    this.actionLabel = feedlettes.get(0).actionLabel + " All";
    this.method = feedlettes.get(0).user.getMethod();
    this.displayName = title;

    this.setAlternateButtonStyle();

    actionListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Only the show state sends the request, so taps while loading or complete do nothing.
        if (actionState == ACTION_STATE_SHOW) {
          // The state setters act on the parent of the clicked view, which is the row view.
          final View currentView = (View) v.getParent();

          actionState = ACTION_STATE_LOADING;
          setLoading(currentView);

          HeyzapRequestParams params = new HeyzapRequestParams();
          params.put("method", method);
          params.put("keys", serializeKeys());

          HeyzapRestClient.post(v.getContext(), action, params, new HeyzapResponseHandler() {
            public void onSuccess(JSONObject json) {
              actionState = ACTION_STATE_COMPLETE;
              setComplete(currentView);
            }

            public void onFailure(Throwable error) {
              super.onFailure(error);
              setShow(currentView);
            }
          });
        }
      }

    };
  }
  
  private void analytics(int numFriends) {
    // The event name joins method and action; for example, method "m" and action "follow" give
    // "m-follow-all".
    Analytics.event(String.format("%s-%s-all", method, action));
  }
  
  private String serializeKeys() {
    JSONArray keys = new JSONArray();

    for (ViralFeedlette feedlette : feedlettes) {
      // Child rows are switched to complete here, while the keys are collected, before the post is
      // made.
      feedlette.setComplete(feedlette.view);
      keys.put(feedlette.user.getKey());
    }

    analytics(keys.length());
    
    return keys.toString();
  }
  
}
