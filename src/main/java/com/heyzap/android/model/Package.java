/*
 * Package wraps an Android package name, resolves its label and icon lazily through the
 * thread-safe package manager, and launches the app or its market page. It also keeps static
 * caches of which packages are known games (gamePackages) and which have the SDK enabled
 * (sdkGamePackages). gamePackages is seeded from the local games table when the class loads and
 * refreshed by posting installed package names to the server's get_list_of_games endpoint, which
 * writes new games back into the database. Callers can use installedGamesPopulated to tell whether
 * a server response has been imported yet.
 */
package com.heyzap.android.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapService;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.OpenHelper;
import com.heyzap.android.util.ThreadSafePackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Package {
    protected Bitmap iconBitmap;
    protected String packageName;
    protected String name;
    /**
     * Copy-on-write sets let UI code read the caches while the server response handler replaces or
     * extends them.
     */
    private static Set<String> gamePackages = new CopyOnWriteArraySet<String>();
    private static Set<String> sdkGamePackages = new CopyOnWriteArraySet<String>();

    private static boolean installedGamesPopulated = false;

    static {
        // Populate set from database
        List<String> packages = new LinkedList<String>();
        Cursor c;
        // The query runs under the package manager's lock, the same object Game and Package use
        // for package lookups.
        synchronized (HeyzapApplication.getSafePackageManager()) {
            c = OpenHelper.getDatabase().rawQuery("SELECT package_name FROM `games` WHERE installed = 1", null);
        }

        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                packages.add(c.getString(0));
            } while (c.moveToNext());
        }

        gamePackages.addAll(packages);

        c.close();
    }

    public Package(){
        
    }
       
    public Package(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Package names are sent comma-joined, so ["a.b", "c.d"] becomes "a.b,c.d". The request is
     * asynchronous, and the cache changes only when the response arrives. A response without a
     * "games" array is treated as an empty list, so a full refresh (fullList true) then leaves the
     * cache empty. An IOException while building the parameters is printed and no request is sent.
     */
    private static void fetchGamesFromPackageNames(List<String> packages, final boolean fullList) {
        HeyzapRequestParams params;
        try {
            params = new HeyzapRequestParams();
            params.putCompressible("apps", TextUtils.join(",", packages));

            final HeyzapResponseHandler handler = new HeyzapResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    JSONArray jsonGames = null;
                    try {
                        jsonGames = jsonResponse.getJSONArray("games");
                    } catch (JSONException e) {
                        jsonGames = new JSONArray();
                    }
                    Package.importJSONGames(jsonGames, fullList);
                }
            }.setNotifyOnError(false);

            HeyzapRestClient.post(null, "get_list_of_games", params, handler);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Set<String> getInstalledGames() {
        return gamePackages;
    }

    /**
     * If the package manager throws a RuntimeException, an empty list is returned. Packages
     * without a versionName are left out.
     */
    public static List<String> getInstalledPackages() {

        List<String> packages = new ArrayList<String>();
        List<PackageInfo> packageInfos = null;

        try {
            packageInfos = HeyzapApplication.getSafePackageManager().getInstalledPackages(0);
        } catch (RuntimeException e) {

        }

        if (packageInfos != null) {
            for (PackageInfo info : packageInfos) {
                if (info != null && info.versionName != null) {
                    packages.add(info.packageName);
                }
            }
        }
        return packages;
    }

    public static Set<String> getSdkGames() {
        return sdkGamePackages;
    }

    /**
     * With purge set, the cache is cleared first, so it ends up holding only the games in this
     * response. A row is inserted only when the games table has none for the package yet, which
     * keeps repeated refreshes from adding duplicate rows. A malformed entry is skipped and the
     * rest are still imported.
     */
    private static void importJSONGames(JSONArray games, boolean purge) {
        if (purge) {
            gamePackages.clear();
        }

        for (int i = 0; i < games.length(); i++) {
            try {
                Game curGame = new Game(games.getJSONObject(i));
                gamePackages.add(curGame.getPackageName());
                if (!curGame.isGame()) {
                    SQLiteStatement stmt = OpenHelper.getDatabase().compileStatement("INSERT INTO games (name, package_name, image_url, sdk) VALUES (?,?,?,?)");
                    stmt.bindString(1, curGame.getName());
                    stmt.bindString(2, curGame.getPackageName());
                    stmt.bindString(3, curGame.getIconUrl());
                    stmt.bindLong(4, 0);
                    stmt.executeInsert();
                    stmt.close();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This is set even when the response held no games, so callers can tell "fetched, none
        // found" from "not fetched yet".
        installedGamesPopulated = true;

    }

    public static boolean installedGamesPopulated() {
        return installedGamesPopulated;
    }

    /**
     * Checks one newly installed package without purging, so the existing cache is kept and only
     * extended.
     */
    public static void packageAdded(String packageName) {
        List<String> packageList = new ArrayList<String>();
        packageList.add(packageName);
        fetchGamesFromPackageNames(packageList, false);

    }

    public static boolean packageHasSdk(String packageName) {
        return sdkGamePackages.contains(packageName);
    }

    public static boolean packageIsGame(String packageName) {
        return gamePackages.contains(packageName);
    }

    /**
     * Both the database row and the cached entry are removed, so a later static reload does not
     * restore the package either.
     */
    public static void packageRemoved(String packageName) {
        OpenHelper.getDatabase().execSQL("DELETE FROM games WHERE package_name = ?", new String[] { packageName });
        gamePackages.remove(packageName); //Remove from cached set
    }

    /**
     * With no installed packages, no request is sent and installedGamesPopulated stays false.
     */
    public static void populateInstalledGameInfo() {
        List<String> packages = getInstalledPackages();
        if (packages.size() > 0) {
            fetchGamesFromPackageNames(packages, true);
        }
    }
    
    /**
     * Only a successful lookup is cached. An icon that is not a BitmapDrawable, or a package that
     * is not installed, returns null and is looked up again on the next call.
     */
    public Bitmap getIconBitmap(){
        if (iconBitmap == null) {
            try {
                iconBitmap = ((BitmapDrawable)HeyzapApplication.getSafePackageManager().getApplicationIcon(packageName)).getBitmap();
            } catch (ClassCastException e) {
            } catch (NameNotFoundException e) {

            }
        }
        return iconBitmap;
        
    }
    
    /**
     * The trimmed label is cached in name. If the package is not installed, the result is null and
     * the lookup is retried next time.
     */
    public String getName(){
        if (name == null) {
            try {
                ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
                name = pm.getApplicationLabel(pm.getApplicationInfo(packageName,PackageManager.GET_META_DATA)).toString().trim();
            } catch (NameNotFoundException e) {

            }
        }
        return name;     
    }
    
    public String getPackageName(){
        return packageName;
    }
    
    /**
     * Counts rows in the games table whatever their installed flag, so a game the server reported
     * earlier still counts as a game.
     */
    public boolean isGame() {
        SQLiteStatement stmt = OpenHelper.getDatabase().compileStatement("SELECT count(*) FROM `games` WHERE package_name = ?");
        stmt.bindString(1, packageName);
        boolean hasGame = 0 < stmt.simpleQueryForLong();
        stmt.close();
        return hasGame;
    }
    
    /**
     * A package counts as installed only when it has a launch intent and at least one activity
     * resolves that intent with MATCH_DEFAULT_ONLY.
     */
    public boolean isInstalled(){
        ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
        Intent toLaunch = pm.getLaunchIntentForPackage(packageName);
        if (toLaunch != null) {
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(toLaunch, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfos.size() > 0;
        } else {
            return false;
        }
    }
    
    /**
     * True if any sdk_games row for this package has sdk_enabled = 1.
     */
    public boolean isSdkEnabled() {
        SQLiteStatement stmt = OpenHelper.getDatabase().compileStatement("SELECT count(*) FROM `sdk_games` WHERE sdk_enabled = 1 AND package_name = ?");
        stmt.bindString(1, packageName);
        boolean isEnabled = 0 < stmt.simpleQueryForLong();
        stmt.close();
        return isEnabled;
    }
    
    /**
     * Resolving the launcher activity scans every activity on the device, so it runs off the
     * calling thread. This is why launchSync's failure toast is posted to the main looper.
     */
    public void launch(final Context context) {
        new Thread(new Runnable(){

            @Override
            public void run() {
                launchSync(context);
            
            } 
        }).start();
    }
    
    public void launchMarketPage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Could not launch market :(", Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * resultCode is passed as the request code to startActivityForResult, so the calling Activity
     * receives it in onActivityResult.
     */
    public void launchMarketPage(Activity context, int resultCode, String leadType) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink(leadType)));
        try {
            context.startActivityForResult(intent, resultCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Could not launch market :(", Toast.LENGTH_SHORT).show();
        }        
    }
    
    
    /**
     * The game is marked to skip its popup before launch. All ACTION_MAIN activities on the device
     * are queried, and the last one in this package wins. If none match, nothing is started and no
     * toast is shown.
     */
    public void launchSync(Context context){
        if (packageName == null) {
            toastGameNotFound(context);
        }else{
            
            HeyzapService.setSkipPopupForGame(packageName);
             
            ThreadSafePackageManager pm = HeyzapApplication.getSafePackageManager();
            String className = null;
    
            // Make an intent to find the activity infos
            Intent intent = new Intent(Intent.ACTION_MAIN);
    
            // Get the activities
            List<ResolveInfo> packageActivities = pm.queryIntentActivities(intent, 0);
    
            // Find the right classname
            for (ResolveInfo activity : packageActivities) {
                if (activity.activityInfo.packageName.equals(packageName)) {
                    className = activity.activityInfo.name;
                }
            }
    
            // If we found it
            if (className != null) {
                // NEW_TASK is needed because context may not be an Activity. RESET_TASK_IF_NEEDED
                // brings an already running game back to its root state rather than adding another
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(packageName, className));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
    
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    toastGameNotFound(context);
                }
            }
        }
    }

    /**
     * launch() runs launchSync on a thread without a looper, so the toast is posted to the main one.
     */
    private static void toastGameNotFound(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, "Game not found :(", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public String marketLink() {
        return marketLink("heyzap"); 
    }
    
    public String marketLink(String leadType) {
        return "market://details?id=" + packageName + "&referrer=utm_source%3Dheyzap%26utm_medium%3Dmobile%26utm_campaign%3D"+leadType;
    }
    
    /**
     * The in-memory set is updated before the database. Each call inserts a new sdk_games row
     * rather than updating an existing one.
     */
    public void setSdkEnabled(boolean enabled) {
        if(enabled) {
            sdkGamePackages.add(packageName);
        } else {
            sdkGamePackages.remove(packageName);
        }
        SQLiteStatement stmt = OpenHelper.getDatabase().compileStatement("INSERT INTO `sdk_games` (package_name, sdk_enabled) VALUES (?,?)");
        stmt.bindString(1, packageName);
        stmt.bindString(2, enabled ? "1" : "0");
        stmt.executeInsert();
        stmt.close();
    }

}
