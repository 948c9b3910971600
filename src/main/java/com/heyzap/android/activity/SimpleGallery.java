/*
 * Image viewer that steps through a list of image URLs passed in the launch extras, starting at
 * the given index. next and prev wrap around at either end, and done closes the viewer.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;

import java.util.List;

public class SimpleGallery extends HeyzapActivity {
	private String pictureBig;
	private List<String> image_urls;
	private int image_index;

	public void done(View v) {
		this.finish();
	}

	public void next(View v) {
		// Wraps forward; for example, with 3 images, index 2 becomes (1+2)%3 = 0.
		image_index = (1 + image_index) % image_urls.size();
		setPicture(image_urls.get(image_index));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.simple_gallery);
		Bundle extras = getIntent().getExtras();
		
		// The extras must hold a non-empty list, and an index within it.
		image_urls = extras.getStringArrayList("image_urls");
		image_index = extras.getInt("image_index");

		setPicture(image_urls.get(image_index));
	}

	public void prev(View v) {
		// Adding the size first keeps the result non-negative; for example, index 0 of 3 gives
		// (3+0-1)%3 = 2.
		image_index = (image_urls.size() + image_index - 1) % image_urls.size();
		setPicture(image_urls.get(image_index));
	}

	public void setPicture(String url) {
		SmartImageView smartImageView = (SmartImageView) findViewById(R.id.big_picture);
		smartImageView.setImageUrl(url);
	}
}
