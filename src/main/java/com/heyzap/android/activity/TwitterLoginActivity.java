/*
 * Runs a Twitter OAuth sign-in inside an embedded web view and closes with a result for the
 * caller. onCreate builds the layout and calls setUpWebView, which fetches a request token and
 * authorize URL on a background thread and loads that URL. The web view client watches each URL:
 * the callback URI goes to DialogListener, which gets the access token and posts it to
 * attach_twitter; the cancel URI cancels; URLs containing "touch" load normally; any other URL is
 * blocked with a toast. Outcomes go through onSuccess, onError or onCancel, which set a result and
 * close through sendResult.
 */
package com.heyzap.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.heyzap.android.TwitterLogin;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.HeyzapWebView;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterLoginActivity extends HeyzapActivity {

	static final float[] DIMENSIONS_LANDSCAPE = {560, 360};
	static final float[] DIMENSIONS_PORTRAIT = {280, 520};
	static final FrameLayout.LayoutParams FILL =
		new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;
	static final String DISPLAY_STRING = "touch";
	static final String FB_ICON = "icon.png";
	static final String CANCEL_URI = "cancel";

	/**
	 * Passed to the provider as the OAuth callback and matched by prefix to catch the final
	 * redirect.
	 */
	public static String CALLBACK_URI = "heyzap://twitter";
	public static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Each endpoint can be overridden by a system property; otherwise the default shown is used.
	 */
	static final String REQUEST_TOKEN_URL = System.getProperty("heyzap.twitter.request_token_url", "http://twitter.com/oauth/request_token");
	static final String ACCESS_TOKEN_URL = System.getProperty("heyzap.twitter.access_token_url", "http://twitter.com/oauth/access_token");
	static final String AUTHORIZE_URL = System.getProperty("heyzap.twitter.authorize_url", "http://twitter.com/oauth/authorize");

	private String mUrl;
	private LinearLayout mContent;

	private HeyzapWebView mWebView;
	private ProgressDialog mSpinner;

	/**
	 * Created in the background task and reused by DialogListener for the access-token step, after
	 * which the consumer holds the token and secret.
	 */
	private CommonsHttpOAuthConsumer twitterConsumer;
	private CommonsHttpOAuthProvider twitterProvider;

	static final int TW_BLUE = 0xFF8DB4C4; 

	private DialogListener mListener;

	@Override
	public void finish() {
		onCancel();
	}

	class DialogListener {

		/**
		 * Takes oauth_verifier from the callback URL and exchanges it for the access token; any
		 * exception ends in onError. The token pair is then posted, and only a response with
		 * "success" true stores the user and returns success, while false or an unparsable
		 * response reports an error.
		 */
		public void onComplete(String url){
			Uri uri = Uri.parse(url);
			String oauth_verifier = uri.getQueryParameter("oauth_verifier"); 
			try {
				twitterProvider.retrieveAccessToken(twitterConsumer, oauth_verifier);
			} catch (Exception e) {
				e.printStackTrace();
				onError(e);
				return;
			}			

			HeyzapRequestParams p = new HeyzapRequestParams();
			p.put("oauth_token", twitterConsumer.getToken());
			p.put("oauth_token_secret", twitterConsumer.getTokenSecret());

			HeyzapRestClient.post(TwitterLoginActivity.this, "attach_twitter", p, new HeyzapResponseHandler() {

				@Override
				public void onFailure(Throwable error) {
					TwitterLoginActivity.this.onError(error);
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						if(response.getBoolean("success")){
							CurrentUser.setFromJson(response);
							TwitterLoginActivity.this.onSuccess(response);
						}else
							TwitterLoginActivity.this.onError(new RuntimeException("Login Failed"));
					} catch (JSONException e) {
						TwitterLoginActivity.this.onError(new RuntimeException("JSON parse error"));
					}
				}

			});
		}
	}

	private class TwWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A failure to dismiss or show the spinner is ignored, so page handling goes on.
			try {
				mSpinner.dismiss();
			} catch (Throwable error) {

			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("Twitter-WebView","Webview loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			try {
				mSpinner.show();
			} catch (Throwable error) {

			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mSpinner.dismiss();
			// A page load error closes the activity with an error built from the description and
			// the failing URL.
			onError(new RuntimeException(description + failingUrl));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("Twitter-WebView","Redirect URL: " + url);
			// The callback check runs first, so the redirect back to the app is never loaded as a
			// page.
			if (url.startsWith(CALLBACK_URI)) {
				mListener.onComplete(url);
				return true;
			} else if (url.startsWith(CANCEL_URI)) {
				onCancel();
				return true;
			} else if (url.contains(DISPLAY_STRING)) {
				return false;
			} 
			// Any other page is not shown on mobile.
			return onExternalPage(url);
		}
	}

	private void setUpWebView() {
		mWebView = new HeyzapWebView(this);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TwWebViewClient());
		mWebView  .getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);

		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);


		// Token retrieval uses the network, so it runs off the UI thread; an error is kept and
		// reported in onPostExecute, which runs on the UI thread, before any URL is loaded.
		new AsyncTask<Void, Void, String>() {
			private Throwable error;

			@Override
			protected String doInBackground(Void... unused) {
				if(twitterConsumer == null)
					twitterConsumer = new CommonsHttpOAuthConsumer(TWITTER_CONSUMER_KEY,TWITTER_CONSUMER_SECRET);
				if(twitterProvider == null)
					twitterProvider = new 
					CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL); 
				try {
					mUrl = twitterProvider.retrieveRequestToken(twitterConsumer, CALLBACK_URI);
				} catch(Throwable e){
					error = e;
				}
				return mUrl;
			}

			@Override
			protected void onPostExecute(String url){
				if (error != null) {
					onError(error);
					return;
				}
				Logger.log("twitter url", url);
				mWebView.loadUrl(url);
			}
		}.execute();



	}

	public void onCancel() {
		// Shared by the cancel URI and the overridden finish.
		setResult(TwitterLogin.RESULT_CANCEL, new Intent());
		sendResult();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mListener = new DialogListener();
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		mContent = new LinearLayout(this);
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpWebView();

		setContentView(mContent);

	}

	/**
	 * Returns the error to the caller and closes the activity.
	 */
	public void onError(Throwable e) {
		Intent i = new Intent();
		// The Throwable goes into the intent as a Serializable extra for the caller to read.
		i.putExtra("error", e);
		setResult(TwitterLogin.RESULT_ERROR, i);
		sendResult();
	}

	public boolean onExternalPage(String url){
		Toast.makeText(this, "Page not available on mobile", Toast.LENGTH_SHORT).show();
		return true;
	}

	public void onSuccess(JSONObject result){
		Intent i = new Intent();
		// The server's JSON travels back as a string under "response", with RESULT_OK.
		i.putExtra("response", result.toString());
		setResult(RESULT_OK, i);
		sendResult();
	}

	public void sendResult(){
		// Calls the parent's finish directly, because the overridden finish would set a cancel
		// result again.
		super.finish();
	}
}
