package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Feedlette that takes in a view instead of a model. The simplest feedlette.
 */
public class ViewFeedlette extends Feedlette {
	
	private ViewGroup view;
	
	/**
	 * Inflating against feedView without attaching keeps the layout's own LayoutParams.
	 */
	public ViewFeedlette(ViewGroup feedView, int layoutId) {
		LayoutInflater inflater = (LayoutInflater) feedView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) inflater.inflate(layoutId, feedView, false);
		init(feedView, view);
	}

	public ViewFeedlette(ViewGroup feedView, ViewGroup view) {
		init(feedView, view);
	}
	
	public int getHeight() {
		return view.getHeight();
	}
	
	public View getView() {
		return view;
	}
	
	public void init(ViewGroup feedView, ViewGroup view) {
		this.view = view;
		// A no-op listener makes clicks on the wrapped view do nothing.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		};
	}
	
	/**
	 * The same wrapped view is always returned, and any recycled view is ignored.
	 */
	@Override
	public View render(View v, Context context) {
		return view;
	}
	
	/**
	 * Change the height of the view contained in the ViewFeedlette. The underlying
	 * view must be a ViewGroup, which has LayoutParams defined to manage height/width.
	 */
	public void setHeight(int height) {
		// The view must already have LayoutParams, from inflation against a parent or from being
		// added to one.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

}
