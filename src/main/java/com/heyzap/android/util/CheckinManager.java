package com.heyzap.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.view.AutoCheckinPrompt;
import com.heyzap.android.view.CheckinCompleteToast;
import com.heyzap.android.view.CheckinPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the packages the user checks into automatically and the last check-in time of each
 * package, and picks the overlay shown when a known game comes to the front. Both are stored in
 * the "CheckinManager" preferences, written synchronously so a read right after sees the change.
 */
public class CheckinManager {
    private static final String PREFS_NAME = "CheckinManager";
    private static final String AUTO_CHECKIN_PACKAGES = "auto_checkin_packages";
    /**
     * A game checked into within this window (a day, as the overlays' own analytics are
     * throttled) counts as checked in: the prompt shows its "checked in" state and no automatic
     * check-in is sent.
     */
    private static final long RECENT_CHECKIN_WINDOW = DateUtils.DAY_IN_MILLIS;
    /**
     * How long the automatic check-in prompt waits for Edit before the check-in is sent.
     */
    private static final long AUTO_CHECKIN_DELAY = 4000;
    private static CheckinManager _instance = null;

    public static synchronized CheckinManager instance() {
        if (_instance == null) {
            _instance = new CheckinManager();
        }
        return _instance;
    }

    private SharedPreferences getPrefs() {
        return PrefsUtils.getPrefs(PREFS_NAME);
    }

    private Set<String> getAutoCheckinPackageNames() {
        String joined = getPrefs().getString(AUTO_CHECKIN_PACKAGES, "");
        return new LinkedHashSet<String>(Arrays.asList(TextUtils.split(joined, ",")));
    }

    private void setAutoCheckinPackageNames(Set<String> packages) {
        getPrefs().edit().putString(AUTO_CHECKIN_PACKAGES, TextUtils.join(",", packages)).commit();
    }

    public synchronized void addAutoCheckinPackage(String pkg) {
        Set<String> packages = getAutoCheckinPackageNames();
        packages.add(pkg);
        setAutoCheckinPackageNames(packages);
    }

    public synchronized void removeAutoCheckinPackage(String pkg) {
        Set<String> packages = getAutoCheckinPackageNames();
        packages.remove(pkg);
        setAutoCheckinPackageNames(packages);
    }

    /**
     * In the order the packages were added.
     */
    public synchronized List<Package> getAutoCheckinPackages() {
        List<Package> packages = new ArrayList<Package>();
        for (String name : getAutoCheckinPackageNames()) {
            packages.add(new Package(name));
        }
        return packages;
    }

    public synchronized boolean shouldAutoCheckin(String pkg) {
        return getAutoCheckinPackageNames().contains(pkg);
    }

    public void setLastCheckedInAt(String pkg) {
        getPrefs().edit().putLong("last_checkin_" + pkg, System.currentTimeMillis()).commit();
    }

    /**
     * Run on the UI thread. A game checked into recently gets CheckinPrompt's "checked in" state.
     * Otherwise an auto check-in package of a registered user gets AutoCheckinPrompt, and the
     * check-in is sent unless Edit is pressed within AUTO_CHECKIN_DELAY. Any other game gets the
     * prompt offering a check-in.
     */
    public void gameStarted(final Game game) {
        Context ctx = HeyzapApplication.getContext();
        String pkg = game.getPackageName();
        long lastCheckin = getPrefs().getLong("last_checkin_" + pkg, 0);

        if (System.currentTimeMillis() - lastCheckin < RECENT_CHECKIN_WINDOW) {
            new CheckinPrompt(ctx, game, CheckinPrompt.CHECKIN_DONE).show();
        } else if (shouldAutoCheckin(pkg) && CurrentUser.isRegistered()) {
            new AutoCheckinPrompt(ctx, game) {
                {
                    // result stays 1 unless Edit sets it to 0 and opens the check-in form instead.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (result != 0) {
                                hide();
                                autoCheckin(game);
                            }
                        }
                    }, AUTO_CHECKIN_DELAY);
                }
            }.show();
        } else {
            new CheckinPrompt(ctx, game, CheckinPrompt.CHECKIN_SHOW).show();
        }
    }

    /**
     * Posts the check-in as CheckinForm would with an empty message and no sharing. On status
     * 200 it counts the check-in and its badges, and shows CheckinCompleteToast.
     */
    private void autoCheckin(final Game game) {
        final Context ctx = HeyzapApplication.getContext();
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("message", "");
        if (game.getLogicalPackage() != null) {
            params.put("logical_game_context_package", game.getLogicalPackage());
        } else {
            params.put("game_context_package", game.getPackageName());
        }

        HeyzapRestClient.post(ctx, "checkin", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.optInt("status") == 200) {
                    BadgeQueue.pullBadgesFromJSON(json);
                    CurrentUser.get().incrementCheckins();
                    setLastCheckedInAt(game.getPackageName());
                    new CheckinCompleteToast(ctx, game, json).show();
                }
            }
        });
    }
}
