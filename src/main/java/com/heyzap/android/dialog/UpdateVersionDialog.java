/*
 * Prompts the user to update the app. "Update Now" opens the market page for the app's own package
 * and dismisses the dialog. "Later" cancels it.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;

/**
 * Dialog that prompts users to update the app.
 */
public class UpdateVersionDialog extends HeyzapDialog {
	public UpdateVersionDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View rootView = getLayoutInflater().inflate(R.layout.update_version_dialog, null);
		
		setView(rootView);

		addPrimaryButton("Update Now", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package name is the app itself, so the update happens through its own market
				// listing.
				com.heyzap.android.model.Package pkg = new com.heyzap.android.model.Package("com.heyzap.android");
				pkg.launchMarketPage(getActivityContext());
				UpdateVersionDialog.this.dismiss();
			}
		});

		addSecondaryButton("Later", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel rather than dismiss, so the caller's cancel listener can tell "Later"
				// apart from "Update Now".
				UpdateVersionDialog.this.cancel();
			}
		});
	}
}
