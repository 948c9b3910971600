package com.heyzap.android.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.R;

/**
 * Dialog frame with a title, a body and buttons (layout heyzap_dialog). Subclasses call
 * super.onCreate, then setView and addPrimaryButton/addSecondaryButton. Like HeyzapProgressDialog
 * the window comes from the application context and is shown as a toast-type window, so the dialog
 * outlives the activity that opened it; activityContext keeps that activity for code that needs it.
 */
public class HeyzapDialog extends Dialog {
    protected Context activityContext;

    private DismissDialogBroadcastReceiver dismissReceiver;

    private CharSequence title;
    private View titleWrapper;
    private ViewGroup content;
    private ViewGroup buttons;

    public HeyzapDialog(Context activityContext) {
        super(activityContext.getApplicationContext());
        this.activityContext = activityContext;
        this.dismissReceiver = new DismissDialogBroadcastReceiver();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private class DismissDialogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            HeyzapDialog.this.dismiss();
        }
    }

    public Context getActivityContext() {
        return activityContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heyzap_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleWrapper = findViewById(R.id.title_wrapper);
        content = (ViewGroup) findViewById(R.id.content);
        buttons = (ViewGroup) findViewById(R.id.buttons);
        setTitle(title);
    }

    /**
     * The title row stays hidden until a title is set.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleWrapper != null && title != null) {
            ((TextView) titleWrapper.findViewById(R.id.title)).setText(title);
            titleWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The body scrolls when it is taller than the screen; the buttons stay in view.
     */
    public void setView(View view) {
        content.addView(view);
    }

    public void addPrimaryButton(String label, View.OnClickListener listener) {
        addButton(label, listener, R.drawable.dialog_button_primary);
    }

    public void addSecondaryButton(String label, View.OnClickListener listener) {
        addButton(label, listener, R.drawable.dialog_button_secondary);
    }

    private void addButton(String label, View.OnClickListener listener, int background) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(background);
        button.setOnClickListener(listener);
        // Buttons share the row equally, in the order they were added.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void dismiss() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example on
            // a second dismiss.
            getContext().unregisterReceiver(this.dismissReceiver);
        } catch (RuntimeException ex) {
        }
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        // Once attached the window becomes a normal application window, so it takes touches.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        getWindow().getWindowManager().updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
    }

    @Override
    public void show() {
        // The type must be set before super.show() adds the window. The receiver closes the
        // dialog when system dialogs are closed, such as when Home is pressed.
        getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        getContext().registerReceiver(this.dismissReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        super.show();
    }
}
