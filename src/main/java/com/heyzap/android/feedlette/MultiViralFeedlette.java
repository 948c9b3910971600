/*
 * A row that applies the shared action of a list of ViralFeedlette rows to all of them in one
 * request, with the action, method and label taken from the first entry. A click sets the row to
 * loading, marks each child complete while collecting the user keys, and posts the keys. On
 * success the row is marked complete and, for follows, the current user's following count goes up
 * by the list size. Each batch also records analytics milestones over a stored running count of
 * users acted on.
 */
package com.heyzap.android.feedlette;

import android.view.View;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiViralFeedlette extends UserFeedlette {
  
  private String action;
  private String method;
  List<ViralFeedlette> feedlettes;
  
  public MultiViralFeedlette(List<ViralFeedlette> feedlettes, String title) {
    super();
    
    this.feedlettes = feedlettes;
    
    this.actionState = ACTION_STATE_SHOW;
    // get(0) requires a non-empty list.
    this.action = feedlettes.get(0).action;
    this.actionLabel = feedlettes.get(0).actionLabel + " All";
    this.method = feedlettes.get(0).user.getMethod();
    this.displayName = title;
    
    this.setAlternateButtonStyle();
    
  }
  
  private void analytics(int numFriends) {
    CurrentUser user = CurrentUser.get();
    
    int total = user.getAndIncrementAnalyticsCount(String.format("%s-%s", action, method), numFriends);
    
    // fire a milestone event for every threshold crossed by this batch
    for (Integer i : Arrays.asList(1, 2, 10, 100, 200)) {
      // A milestone fires when total reaches it and total minus this batch was still below it. For
      // example, total 12 with a batch of 5 gives 7 before, so only the 10 event fires.
      if (total >= i && (total - numFriends < i)) {
        Analytics.event(String.format("%s-%s-all-%d", method, action, i));
      }
    }
    
    // This plain event is sent for every batch, whether or not a milestone was crossed.
    Analytics.event(String.format("%s-%s-all", method, action));
  }

  private String serializeKeys() {
    JSONArray keys = new JSONArray();
    
    for (ViralFeedlette feedlette : feedlettes) {
      feedlette.setComplete(feedlette.view);
      keys.put(feedlette.user.getKey());
    }
    
    analytics(keys.length());
    
    return keys.toString();
  }
  
  @Override
  public void onActionClicked(View v) {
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
        
        // Only follow changes the local following count; other actions leave it unchanged.
        if (action.equals("follow")) {
          CurrentUser.get().incrementFollowing(feedlettes.size());
        }
      }

      public void onFailure(Throwable error) {
        super.onFailure(error);
        setShow(currentView);
      }
    });
  }
}
