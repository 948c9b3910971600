/*
 * A feed row that shows only a text label. It is built from a plain string or from the
 * divider_text field of a JSON object, and each render writes that label into the layout's label
 * view.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DividerFeedlette extends Feedlette {

  public String label;
  
  public DividerFeedlette(String text) {
    super(R.layout.divider_feedlette);
    
    this.label = text;
  }

  public DividerFeedlette(JSONObject data) throws JSONException {
    this(data.getString("divider_text"));
  }

  public View render(View view, Context context) {
    // The base render inflates the divider layout only when no recycled view is given; a reused
    // view keeps its layout and only gets new label text.
    view = super.render(view, context);
    
    ((TextView) view.findViewById(R.id.label)).setText(label);
    
    return view;
  }


}
