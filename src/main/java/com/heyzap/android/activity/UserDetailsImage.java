/*
 * Shows one user's large picture under a title bar naming them, both taken from the "displayName"
 * and "pictureBig" extras. With no extras, both fields stay null and are passed on as null.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;

public class UserDetailsImage extends HeyzapActivity {

	private String displayName;
	private String pictureBig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_details_image);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			displayName = extras.getString("displayName");
			pictureBig = extras.getString("pictureBig");
		}

		showHeaderBar();
		showTitleBar(displayName);

		setPicture();
	}

	public void setPicture() {
		SmartImageView picture = (SmartImageView) findViewById(R.id.big_picture);
		picture.setImageUrl(pictureBig);
	}
}
