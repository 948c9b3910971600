package com.heyzap.android.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The app's web view. Callers use only WebView members.
 */
public class HeyzapWebView extends WebView {

    public HeyzapWebView(Context context) {
        super(context);
    }
}
