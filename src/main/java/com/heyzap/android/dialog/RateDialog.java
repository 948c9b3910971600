/*
 * Asks the user to rate the app. "Add a Rating" opens the market page for the app's own package
 * and then dismisses the dialog. "Not Now" cancels it, and each choice is logged as an analytics
 * event.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;

public class RateDialog extends HeyzapDialog {
	
	public RateDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	      View rootView = getLayoutInflater().inflate(R.layout.rate_dialog, null);
	      
	      setView(rootView);
	      
	      addPrimaryButton("Add a Rating", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.event("rate-dialog-launch-market");
				// This package name is the app itself, so the market page opened is its own
				// listing.
				com.heyzap.android.model.Package pkg = new com.heyzap.android.model.Package("com.heyzap.android");
		        pkg.launchMarketPage(getActivityContext());
		        // dismiss is used here and cancel on "Not Now". This means a cancel listener fires
		        // only when the user declines.
		        RateDialog.this.dismiss();
			}
		});

	      addSecondaryButton("Not Now", new View.OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			Analytics.event("rate-dialog-not-now");
	  			RateDialog.this.cancel();
	  		}
	  	});
	      
	      // The flag is set in onCreate, so it is recorded as soon as the dialog is built,
	      // whichever button is pressed and even if neither is.
	      CurrentUser.setSeenRateDialog(true);
	}
}
