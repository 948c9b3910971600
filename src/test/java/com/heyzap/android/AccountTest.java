package com.heyzap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.LoginForm;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.RegisterForm;
import com.heyzap.android.activity.TwitterLoginActivity;
import com.heyzap.android.activity.YouTab;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.util.InitializationManager;
import com.heyzap.android.util.PrefsUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Process start, opening the app, the sign-in gate and the account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

    @Test
    public void processStart() throws Exception {
        String pkg = server.games.get(0).pkg;
        PackageInfo game = new PackageInfo();
        game.packageName = pkg;
        game.versionName = "1.0";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(game);
        signIn("ann");
        CurrentUser.setFromJson(new JSONObject("{\"profile\":{\"registered\":false}}"));
        freshProcess();
        InitializationManager.load();
        await("the user from get_user_data", () -> CurrentUser.matchesUsername("ann"));
        await("the service start", () -> shadowOf(app()).getAllStartedServices().stream()
                .anyMatch(i -> "com.heyzap.android.HeyzapService".equals(i.getAction())));
        await("the installed game recognised", () -> Package.packageIsGame(pkg));
    }

    @Test
    public void openTheApp() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(HeyzapApplication.HEYZAP_PACKAGE_NAME);
        assertEquals(CheckinHub.class.getName(), launch.getComponent().getClassName());
        CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, launch).setup().get();
        assertEquals("Activity\nGames\nDiscover\nYou\n", texts(hub.getTabHost().getTabWidget()));
        LoginSignupSplash splash = start(LoginSignupSplash.class, nextActivity(LoginSignupSplash.class));
        assertTrue(texts(splash).contains("Sign up to Heyzap!"));
        find(splash.getWindow().getDecorView(), TextView.class, "Skip").performClick();
        assertTrue(splash.isFinishing());
        await("skip_login_prompt stored", () -> PrefsUtils.getPrefs().getBoolean("skip_login_prompt", false));
        Robolectric.buildActivity(CheckinHub.class, launch).setup();
        assertNull("no splash once skipped", shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void signInGate() {
        YouTab you = tab(startHub().get(), "You");
        you.onAddFriends(null);
        IntentForResult gate = nextForResult(LoginSignupSplash.class);
        LoginSignupSplash splash = start(LoginSignupSplash.class, gate.intent);
        assertTrue(texts(splash).contains("Sign in to find your friends!"));
        find(splash.getWindow().getDecorView(), TextView.class, "Log In").performClick();
        IntentForResult form = nextForResult(LoginForm.class);
        signIn("ann");
        shadowOf(splash).receiveResult(form.intent, LoginForm.LOGIN_SUCCESS, null);
        assertTrue(splash.isFinishing());
        assertEquals(LoginSignupSplash.USER_LOGGED_IN, shadowOf(splash).getResultCode());
        shadowOf(you).receiveResult(gate.intent, LoginSignupSplash.USER_LOGGED_IN, null);
        nextActivity(AddFriendsOptions.class);
    }

    @Test
    public void signUp() {
        server.addUser("taken", "taken@example.com", "pw");
        LoginSignupSplash splash = start(LoginSignupSplash.class, gateIntent("Sign in to Check in!"));
        find(splash.getWindow().getDecorView(), TextView.class, "Sign Up").performClick();
        IntentForResult req = nextForResult(RegisterForm.class);
        RegisterForm form = start(RegisterForm.class, req.intent);
        form.findViewById(R.id.user_icon_select).performClick();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(form).getNextStartedActivityForResult().intent.getData());
        type(form, R.id.username, "taken");
        type(form, R.id.email, "new@example.com");
        type(form, R.id.password, "pw1");
        find(form.getWindow().getDecorView(), Button.class, "Sign Up").performClick();
        awaitToast("Sign up error!\nThe username taken is already taken");
        type(form, R.id.username, "newbie");
        find(form.getWindow().getDecorView(), Button.class, "Sign Up").performClick();
        awaitToast("Logged in!");
        assertTrue(form.isFinishing());
        assertEquals("new@example.com", server.user("newbie").email);
        assertTrue(CurrentUser.matchesUsername("newbie"));
        assertTrue(nextActivity(AddFriendsOptions.class).getBooleanExtra("interrupt", false));
        shadowOf(splash).receiveResult(req.intent, shadowOf(form).getResultCode(), null);
        assertEquals(LoginSignupSplash.NEW_USER, shadowOf(splash).getResultCode());
    }

    @Test
    public void logIn() {
        server.addUser("ann", "ann@example.com", "secret");
        YouTab you = tab(startHub().get(), "You");
        find(you.getWindow().getDecorView(), TextView.class, "Log In").performClick();
        IntentForResult req = nextForResult(LoginForm.class);
        LoginForm form = start(LoginForm.class, req.intent);
        type(form, R.id.usernameOrEmail, "ann@example.com");
        type(form, R.id.password, "wrong");
        find(form.getWindow().getDecorView(), Button.class, "Log In").performClick();
        awaitToast("Login error!\nWrong username or password");
        type(form, R.id.password, "secret");
        find(form.getWindow().getDecorView(), Button.class, "Log In").performClick();
        awaitToast("Logged in!");
        assertTrue(form.isFinishing());
        shadowOf(you).receiveResult(req.intent, shadowOf(form).getResultCode(), null);
        assertTrue(CurrentUser.matchesUsername("ann"));
        assertFalse(texts(you).contains("Sign in to see your friends!"));
    }

    @Test
    public void logOut() {
        signIn("ann");
        YouTab you = tab(startHub().get(), "You");
        assertFalse(texts(you).contains("Sign in to see your friends!"));
        RoboMenu menu = new RoboMenu(you);
        you.onPrepareOptionsMenu(menu);
        MenuItem logout = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Logout".contentEquals(menu.getItem(i).getTitle())) {
                logout = menu.getItem(i);
            }
        }
        you.onOptionsItemSelected(logout);
        awaitToast("Logged out!");
        assertFalse(CurrentUser.isRegistered());
        await("the logged-out panel", () -> texts(you).contains("Sign in to see your friends!"));
        assertEquals(1, server.requests("logout").size());
    }

    @Test
    public void forgottenPassword() {
        server.addUser("ann", "ann@example.com", "secret");
        LoginForm form = start(LoginForm.class, new Intent(app(), LoginForm.class));
        find(form.getWindow().getDecorView(), TextView.class, "Forgot your password?").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset Password", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("ann@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Password reset link sent!");
        assertEquals("ann@example.com", server.lastParams("forgot").get("email"));
    }

    @Test
    public void facebookLogin() {
        LoginSignupSplash splash = start(LoginSignupSplash.class, gateIntent("Sign up to Heyzap!"));
        View facebook = splash.findViewById(R.id.facebookRegisterButton);
        await("the Facebook button set up", facebook::hasOnClickListeners);
        facebook.performClick();
        await("the splash closed", splash::isFinishing);
        assertEquals(LoginSignupSplash.NEW_USER, shadowOf(splash).getResultCode());
        assertTrue(CurrentUser.get().isFacebookConnected());
        assertTrue(server.user(CurrentUser.get().getUsername()).facebookId != null);
        assertTrue(nextActivity(AddFriendsOptions.class).getBooleanExtra("interrupt", false));
    }

    @Test
    public void twitterConnect() {
        signIn("ann");
        CheckinForm form = start(CheckinForm.class, GamesTest.checkinIntent(new Game(GamesTest.SKY)));
        CheckBox box = form.findViewById(R.id.twitter_toggle_button);
        box.performClick();
        // The system ends the Twitter screen with its own cancel code.
        shadowOf(form).receiveResult(nextForResult(TwitterLoginActivity.class).intent, Activity.RESULT_CANCELED, null);
        assertFalse(box.isChecked());

        TwitterLoginActivity denied = start(TwitterLoginActivity.class, new Intent(app(), TwitterLoginActivity.class));
        WebView page = find(denied.getWindow().getDecorView(), WebView.class, null);
        // Twitter's Cancel on its authorize page returns to the callback with no verifier.
        String callback = TwitterLoginActivity.CALLBACK_URI + "?denied=" + authorizeToken(page);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        await("the denied screen closed", denied::isFinishing);
        assertEquals(TwitterLogin.RESULT_ERROR, shadowOf(denied).getResultCode());
        assertTrue(server.requests("attach_twitter").isEmpty());

        TwitterLoginActivity tw = start(TwitterLoginActivity.class, new Intent(app(), TwitterLoginActivity.class));
        WebView web = find(tw.getWindow().getDecorView(), WebView.class, null);
        callback = server.approveTwitter(authorizeToken(web), "ann_tw");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        await("the screen closed", tw::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tw).getResultCode());
        assertEquals("ann_tw", server.user("ann").twitterName);
        assertTrue(CurrentUser.get().isTwitterConnected());
    }

    /** The request token of the authorize page the Twitter screen loads. */
    static String authorizeToken(WebView web) {
        await("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
    }

    /** Rule: the hub shows the splash only to unregistered users who never skipped it (Back counts as Skip). */
    @Test
    public void loginRouting() {
        Robolectric.buildActivity(CheckinHub.class).setup();
        LoginSignupSplash splash = start(LoginSignupSplash.class, nextActivity(LoginSignupSplash.class));
        splash.onBackPressed();
        await("skip_login_prompt stored", () -> PrefsUtils.getPrefs().getBoolean("skip_login_prompt", false));
        startHub();
        assertNull("unregistered but skipped", shadowOf(app()).getNextStartedActivity());
        PrefsUtils.getPrefs().edit().clear().commit();
        signIn("ann");
        Robolectric.buildActivity(CheckinHub.class).setup();
        assertNull("registered", shadowOf(app()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Host step: one JVM runs many "processes"; put back the statics a real process start begins with. */
    static void freshProcess() throws Exception {
        Field last = InitializationManager.class.getDeclaredField("lastAttempt");
        last.setAccessible(true);
        last.set(null, 0L);
        Field inits = InitializationManager.class.getDeclaredField("initializers");
        inits.setAccessible(true);
        List<?> list = (List<?>) inits.get(null);
        list.subList(0, list.size() - 1).clear();
        Field loaded = CurrentUser.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
    }

    /** The intent HeyzapActivity.login builds for a gate. */
    static Intent gateIntent(String cta) {
        return new Intent(app(), LoginSignupSplash.class).putExtra("postViral", false).putExtra("cta", cta);
    }

    static Intent nextActivity(Class<?> cls) {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    static IntentForResult nextForResult(Class<?> cls) {
        IntentForResult r = shadowOf(app()).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r == null ? null : r.intent.getComponent().getClassName());
        return r;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
