package com.heyzap.android.view;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.heyzap.android.R;

/**
 * Banner shown at the top of the screen over a running game. It is a dialog on the application
 * context in a toast-type window, so it needs no activity, and touches outside it reach the game.
 * Closing it always dismisses it, so a dismiss listener learns when it is gone; result then tells
 * whether the user chose to edit the check-in (0) or not (1).
 */
public class GameOverlayToast extends Dialog {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The overlay on screen, if any. Read from the process-watcher thread. */
    private static volatile GameOverlayToast showing;

    protected int result = 1;

    private final ComponentCallbacks rotationWatcher = new ComponentCallbacks() {
        public void onConfigurationChanged(Configuration newConfig) {
            updateLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }

        public void onLowMemory() {
        }
    };

    /**
     * Does not call updateLayout: subclasses set the fields it reads afterwards and call it
     * themselves.
     */
    public GameOverlayToast(Context context) {
        super(context.getApplicationContext(), R.style.GameOverlay);
        Window window = getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_TOAST);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setGravity(Gravity.TOP);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides whatever overlay is showing. Safe to call from any thread; the hide runs on the main
     * thread.
     */
    public static void hideOldPopup() {
        final GameOverlayToast toast = showing;
        if (toast != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    toast.hide();
                }
            });
        }
    }

    /** Closes the overlay for good, unlike Dialog.hide. */
    @Override
    public void hide() {
        dismiss();
    }

    public boolean isVertical() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Called again on every rotation while showing. The base has nothing that depends on
     * orientation; subclasses fit their text and background.
     */
    public void updateLayout(boolean vertical) {
    }

    /** Only one overlay shows at a time: a new one closes the old. */
    @Override
    protected void onStart() {
        super.onStart();
        if (showing != null && showing != this) {
            showing.dismiss();
        }
        showing = this;
        getContext().getApplicationContext().registerComponentCallbacks(rotationWatcher);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (showing == this) {
            showing = null;
        }
        getContext().getApplicationContext().unregisterComponentCallbacks(rotationWatcher);
    }
}
