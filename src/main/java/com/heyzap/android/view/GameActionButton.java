package com.heyzap.android.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.heyzap.android.HeyzapService;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

/**
 * Install or Play button of a game's details. Install opens the market page; Play launches the
 * game, through the check-in form when the check-in box is ticked. While started it listens to
 * the service for the game being installed.
 */
public class GameActionButton extends Button {
    private static final int INSTALL_REQUEST_CODE = 51;

    private Game game;
    private boolean promoted;
    private boolean discovered;
    private boolean installed;
    private boolean checkingInstall;
    private CheckBox checkinToggle;
    private HashMap<String, String> analyticsParams;
    private HeyzapService.ProcessWatcherBinder binder;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = (HeyzapService.ProcessWatcherBinder) service;
            binder.setOnPackageAddedListener(new HeyzapService.PackageAddedListener() {
                @Override
                public void onPackageAdded(String packageName) {
                    if (game != null && packageName.equals(game.getPackageName())) {
                        asyncSetInstallOrPlayButton();
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
            binder = null;
        }
    };

    public GameActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (installed) {
                    play();
                } else {
                    launchMarket();
                }
            }
        });
    }

    public int getInstallRequestCode() {
        return INSTALL_REQUEST_CODE;
    }

    /**
     * Checks the install state off the UI thread, then shows "Play" or "Install". A check started
     * by startCheckingInstallStatus that finds the game installed is logged once. Without a game
     * yet it does nothing.
     */
    public void asyncSetInstallOrPlayButton() {
        final Game checkedGame = game;
        if (checkedGame == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final boolean isInstalled = checkedGame.isInstalled();
                post(new Runnable() {
                    public void run() {
                        installed = isInstalled;
                        setText(installed ? "Play" : "Install");
                        if (installed && checkingInstall) {
                            checkingInstall = false;
                            Analytics.event("game-details-install-completed", analyticsParams);
                        }
                    }
                });
            }
        }).start();
    }

    /** Called on return from the market page. */
    public void startCheckingInstallStatus() {
        checkingInstall = true;
        asyncSetInstallOrPlayButton();
    }

    public void launchMarket() {
        Analytics.event("game-details-install-clicked", analyticsParams);
        String leadType = promoted ? "promoted" : (discovered ? "discovered" : "game_details");
        game.launchMarketPage((Activity) getContext(), INSTALL_REQUEST_CODE, leadType);
    }

    private void play() {
        Analytics.event("game-details-play-clicked", analyticsParams);
        if (checkinToggle != null && checkinToggle.isChecked()) {
            game.launchCheckinForm((Activity) getContext(), false, true);
        } else {
            game.launch(getContext());
        }
    }

    public void onStart() {
        getContext().bindService(new Intent(getContext(), HeyzapService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void onStop() {
        if (binder != null) {
            binder.setOnPackageAddedListener(null);
            binder = null;
        }
        getContext().unbindService(connection);
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public void setCheckinToggle(CheckBox checkinToggle) {
        this.checkinToggle = checkinToggle;
    }

    public void setAnalyticsParams(HashMap<String, String> analyticsParams) {
        this.analyticsParams = analyticsParams;
    }
}
