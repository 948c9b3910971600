/*
 * Shows a progress dialog that is built on the application context, not the activity, and starts
 * as a toast-type window. The overlay flag starts true and is not changed anywhere in this class,
 * so every call to show() goes down the overlay path. That path switches the window type, then
 * registers a receiver for the close-system-dialogs broadcast, which dismisses the dialog.
 * dismiss() unregisters that receiver. When the window is attached, its type is switched to an
 * application window and the window manager is told about the new attributes.
 */
package com.heyzap.android.dialog;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

public class HeyzapProgressDialog extends ProgressDialog {
    protected Context activityContext;
    
    private DismissDialogBroadcastReceiver dismissReceiver;
    
    private boolean overlay = true;
    
    public HeyzapProgressDialog(final Context activityContext) {
        // The dialog itself runs on the application context. The caller's context is kept in
        // activityContext so it can still be reached.
        super(activityContext.getApplicationContext());
        this.activityContext = activityContext;
        this.dismissReceiver = new DismissDialogBroadcastReceiver();
    }
    
    private class DismissDialogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // This fires when the close-system-dialogs broadcast arrives, for example when the
            // home button is pressed, so the dialog does not stay on screen above other apps.
            HeyzapProgressDialog.this.dismiss();
        }
    }
    
    @Override
    public void dismiss() {
        if (this.overlay) {
            try {
                // unregisterReceiver throws IllegalArgumentException, a RuntimeException, if the
                // receiver is not registered. This happens, for example, on a second dismiss call,
                // so the exception is swallowed.
                getContext().unregisterReceiver(this.dismissReceiver);
            }
            catch (RuntimeException ex) {
            }
        }
        super.dismiss();
    }
    
    @Override
    public void onAttachedToWindow() {
        if (this.overlay) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            // Changing the type after the window has been added has no effect until
            // updateViewLayout pushes the new attributes to the window manager.
            getWindow().getWindowManager().updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
        }
        super.onAttachedToWindow();
    }
    
    @Override
    public void onDetachedFromWindow() {
        getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
    }
    
    /**
     * Works like ProgressDialog.show, but it builds this subclass, so the overlay handling in
     * show() applies.
     */
    public static HeyzapProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
        HeyzapProgressDialog dialog = new HeyzapProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
    
    @Override
    public void show() {
        if(this.overlay) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            // The receiver is registered before super.show(). This means a close-system-dialogs
            // broadcast that arrives during or after showing will dismiss the dialog.
            getContext().registerReceiver(this.dismissReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        super.show();
    }
}
