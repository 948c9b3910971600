/*
 * Base class for feed rows. Each instance holds a layout id, a click target (an activity class
 * with an extras bundle, or a listener) and an optional context, and render turns it into a View.
 * The base render inflates the layout only when no recycled view is passed in. Subclasses set
 * these fields in their constructors and override render to fill in child views. The inflater is
 * kept in a static field and shared by every instance.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.heyzap.android.HeyzapApplication;

public class Feedlette implements Comparable<Feedlette> {

  public String displayName = "";
  
  protected int layout;
  
  protected Context context;
  
  protected Class clickIntentClass;
  protected Bundle extras;
  protected View.OnClickListener onClickListener;
  
  /**
   * Created on the first getInflater call and then reused by every instance, whatever context was
   * current at that moment.
   */
  protected static LayoutInflater inflater;

  public Feedlette() {
    init();
  }
  
  public Feedlette(int layoutId) {
    this.layout = layoutId;
    init();
  }

  private void init() {
    this.extras = new Bundle();
  }
  
  @Override
  public int compareTo(Feedlette compare) {
    // Returns 0 for every pair, so a stable sort keeps feedlettes in their existing order.
    return 0;
  }
  
  public Class getClickIntentClass() {
    return clickIntentClass;
  }

  public Context getContext() {
    return context;
  }

  public Bundle getExtras() {
    return extras;
  }
  
  protected LayoutInflater getInflater() {
    // Uses the application-wide context when setContext was never called, so inflating works
    // before a context is attached.
    Context context = (this.context == null) ? HeyzapApplication.getContext() : this.context;
    
    if (inflater == null) {
      inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }
    return inflater;
  }
  
  public View.OnClickListener getOnClickListener() {
    return onClickListener;
  }
  
  public View render(View view, Context context) {
    if (view == null) {
      view = getInflater().inflate(layout, null);
    }
    
    return view;
  }

  public void setClickIntentClass(Class baseClass) {
    clickIntentClass = baseClass;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setLayout(int layout) {
    this.layout = layout;
  }
  
  public void setOnClickListener(View.OnClickListener listener) {
    this.onClickListener = listener;
  }
      
}
