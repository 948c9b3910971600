/*
 * Exercises the app's background side under Robolectric: the overlay CheckinManager shows when a
 * game starts, the service's start handling and SDK broadcast, the package added and removed
 * receivers, the install-referrer broadcast, the boot receiver and the user preference screen.
 * Shared helpers come from GamesTest (install a fake launchable package, read the latest showing
 * dialog, fetch a game) and from the TestSupport superclass (sign in, await a condition, the
 * server double). Tests that depend on delayed work drive the main looper themselves, either
 * idling it or moving its clock on five seconds so the auto check-in wait runs out. One test
 * clears the CheckinManager singleton by reflection to show that the auto check-in choice outlives
 * a fresh instance.
 */
package com.heyzap.android;

import static com.heyzap.android.GamesTest.SKY;
import static com.heyzap.android.GamesTest.click;
import static com.heyzap.android.GamesTest.ctx;
import static com.heyzap.android.GamesTest.game;
import static com.heyzap.android.GamesTest.install;
import static com.heyzap.android.GamesTest.latestShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.RegisterForm;
import com.heyzap.android.activity.UserPreferences;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.receiver.HeyzapServiceStartupIntentReceiver;
import com.heyzap.android.receiver.PackageAddedReceiver;
import com.heyzap.android.receiver.PackageRemovedReceiver;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.OpenHelper;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.AutoCheckinPrompt;
import com.heyzap.android.view.CheckinCompleteToast;
import com.heyzap.android.view.CheckinPrompt;
import com.heyzap.android.view.GameOverlayToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The service, overlays, receivers and preferences. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends TestSupport {
    /**
     * A second game package, so that an auto check-in on it can be interrupted apart from SKY's.
     */
    private static final String CAVE = "com.example.cavequest";

    /** The overlay's text, line breaks read as spaces. */
    static String banner(Dialog overlay) {
        // Any run of whitespace becomes one space, so "Welcome to\nSky Hopper." compares equal to
        // "Welcome to Sky Hopper.".
        return ((TextView) overlay.findViewById(R.id.banner_text)).getText().toString().replaceAll("\\s+", " ");
    }

    /**
     * True only for View.VISIBLE, so INVISIBLE and GONE both count as hidden; the id must exist in
     * the overlay's layout, or findViewById returns null and this throws.
     */
    static boolean visible(Dialog overlay, int id) {
        return overlay.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the app started from outside an activity (overlays, receivers). */
    static Intent nextStarted() {
        // Read from the application's shadow rather than an activity's, because overlays and
        // receivers start activities through the application context; each call consumes one
        // intent, and a later call returns the next one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets the auto check-in prompt's wait run out. */
    static void waitOutAutoCheckin() {
        // Advances the main looper's clock by five seconds and runs everything due by then, so a
        // delay posted by the prompt only runs if it is five seconds or less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Counts stored rows for one package, with the name bound as a query parameter; 0 means not
     * stored and 1 means stored once. count(*) always yields one row, so moveToFirst succeeds, and
     * try-with-resources closes the cursor.
     */
    static int gamesRows(String pkg) {
        try (Cursor c = OpenHelper.getDatabase().rawQuery("SELECT count(*) FROM games WHERE package_name = ?", new String[] {pkg})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // ------------------------------------------------------------------ features

    @Test
    public void checkinOverlay() throws Exception {
        // First step, as a guest: starting the game shows the plain prompt, and its button opens
        // CheckinForm with the game and closes the prompt.
        install(SKY, "Sky Hopper");
        Game sky = new Game(SKY);
        CheckinManager.instance().gameStarted(sky);
        Dialog prompt = latestShowing();
        assertTrue(prompt instanceof CheckinPrompt);
        assertEquals("Welcome to Sky Hopper.", banner(prompt));
        // performClick returns true only when a click listener is attached, so this assert also
        // checks that the button is wired.
        assertTrue(prompt.findViewById(R.id.checkin_button).performClick());
        Intent form = nextStarted();
        assertEquals(CheckinForm.class.getName(), form.getComponent().getClassName());
        assertEquals(SKY, ((Game) form.getParcelableExtra("game")).getPackageName());
        assertFalse(prompt.isShowing());

        // Second step: signed in and with SKY marked for auto check-in, the same start shows
        // AutoCheckinPrompt, and after its wait exactly one check-in reaches the server and a
        // completion toast takes its place.
        signIn("ann");
        CheckinManager.instance().addAutoCheckinPackage(SKY);
        CheckinManager.instance().gameStarted(sky);
        Dialog auto = latestShowing();
        assertTrue(auto instanceof AutoCheckinPrompt);
        assertEquals("Checking into Sky Hopper.", banner(auto));
        waitOutAutoCheckin();
        await("auto check-in", () -> latestShowing() instanceof CheckinCompleteToast);
        assertEquals(1, server.checkins().size());
        assertEquals("You just checked in to Sky Hopper!", banner(latestShowing()));
        Dialog done = latestShowing();
        // The looper is idled after hideOldPopup so that any dismissal it posts has run before
        // isShowing is checked.
        GameOverlayToast.hideOldPopup();
        ShadowLooper.idleMainLooper();
        assertFalse(done.isShowing());

        // Third step: tapping Edit on CAVE's auto prompt opens the form and stops the pending auto
        // check-in, so after the wait the server still holds only SKY's one check-in.
        install(CAVE, "Cave Quest");
        CheckinManager.instance().addAutoCheckinPackage(CAVE);
        CheckinManager.instance().gameStarted(new Game(CAVE));
        Dialog edit = latestShowing();
        assertTrue(edit.findViewById(R.id.edit_checkin_button).performClick());
        assertEquals(CheckinForm.class.getName(), nextStarted().getComponent().getClassName());
        waitOutAutoCheckin();
        assertEquals(1, server.checkins().size());
    }

    @Test
    public void sdkGameRegistration() throws Exception {
        // popup off: the service's game watcher then stays asleep instead of outliving the test
        PrefsUtils.getPrefs().edit().putBoolean("popup_enabled", false).commit();
        // Threads are counted before the service starts so that threads left over from other tests
        // in this JVM cancel out of the difference.
        long before = pollers();
        // Creates the service and sends two start commands with start ids 1 and 2; only one new
        // notification thread may result.
        Robolectric.buildService(HeyzapService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals("a second start request adds no threads", 1, pollers() - before);
        String pkg = "com.example.puzzletiles";
        assertFalse(new Package(pkg).isSdkEnabled());
        // Idling the main looper delivers the enableSDK broadcast, after which Package reports SDK
        // support for a package that had none before.
        ctx().sendBroadcast(new Intent("com.heyzap.android.enableSDK").putExtra("packageName", pkg));
        ShadowLooper.idleMainLooper();
        assertTrue(new Package(pkg).isSdkEnabled());
    }

    /** The service's notification threads alive in this JVM. */
    static long pollers() {
        // Threads are matched by name across the whole JVM, so only the difference between two
        // calls means anything.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "AlarmService_Service".equals(t.getName())).count();
    }

    @Test
    public void packageAddedAndRemoved() throws Exception {
        // Makes a bind to HeyzapService hand out the real binder before the receivers run.
        GamesTest.bindableService();
        String pkg = "com.example.turborace";
        install(pkg, "Turbo Race");
        // Robolectric registers manifest receivers without their <data> scheme: deliver as the system does
        new PackageAddedReceiver().onReceive(ctx(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // Waits until the package is stored once locally and its install has been reported; the
        // earlier get_list_of_games call must carry apps_gz64.
        await("game registered", () -> gamesRows(pkg) == 1 && server.lastParams("register_new_game_install") != null);
        assertTrue(server.lastParams("get_list_of_games").containsKey("apps_gz64"));
        assertEquals(pkg, server.lastParams("register_new_game_install").get("packageName"));
        assertTrue(Package.packageIsGame(pkg));

        // Removal must delete the stored row and stop Package treating the name as a game.
        new PackageRemovedReceiver().onReceive(ctx(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        await("game forgotten", () -> gamesRows(pkg) == 0 && !Package.packageIsGame(pkg));
    }

    @Test
    public void installReferrer() throws Exception {
        ctx().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")); // no referrer: nothing to store
        ShadowLooper.idleMainLooper();
        // The referrer arrives URL-encoded: %3D and %26 decode to = and &, giving the plain string
        // below, which is what gets sent and stored.
        ctx().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26utm_campaign%3Dspring"));
        String referrer = "utm_source=ads&utm_campaign=spring";
        await("register_install", () -> server.lastParams("register_install") != null);
        assertEquals(referrer, server.lastParams("register_install").get("referrer"));
        // Besides the register_install report, the decoded referrer must be kept where CurrentUser
        // can read it.
        await("referrer stored", () -> referrer.equals(CurrentUser.getReferrer()));

        // A later sign-up through RegisterForm must carry the same stored referrer in its register
        // request.
        RegisterForm form = start(RegisterForm.class, new Intent(ctx(), RegisterForm.class));
        ((EditText) form.findViewById(R.id.username)).setText("zoe");
        ((EditText) form.findViewById(R.id.email)).setText("zoe@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("pw");
        form.onRegisterSubmit(null);
        await("register", () -> server.user("zoe") != null);
        assertEquals(referrer, server.lastParams("register").get("referrer"));
    }

    @Test
    public void startAtBoot() {
        // Checks that the manifest lists the startup receiver for BOOT_COMPLETED, then delivers
        // the broadcast; this part passes as long as handling it throws nothing.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = ctx().getPackageManager().queryBroadcastReceivers(boot, 0);
        assertTrue(receivers.stream().anyMatch(r -> r.activityInfo.name.equals(HeyzapServiceStartupIntentReceiver.class.getName())));
        ctx().sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void userPreferences() throws Exception {
        // A guest's screen leaves out the account-only entries but keeps the popup toggle.
        UserPreferences guest = Robolectric.buildActivity(UserPreferences.class).setup().get();
        for (String key : new String[] {"privacy_prefs", "sharing_prefs", "displayname_text", "auto_checkin_prefs_screen"}) {
            // The key is the failure message, so a failing run names the preference that should
            // have been missing.
            assertNull(key, guest.findPreference(key));
        }
        assertTrue(guest.findPreference("popup_enabled") != null);

        signIn("ann");
        // Built again after sign-in, so the screen now holds the account entries.
        UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
        CheckBoxPreference priv = (CheckBoxPreference) prefs.findPreference("private_account");
        // No answer in time: the box goes back, and the next tap sends the setting again.
        NetworkTest.offline(() -> {
            clickPreference(prefs, priv);
            await("the box put back", () -> !priv.isChecked());
        });
        // Back online, the second tap is the one that succeeds: two private requests in all, the
        // last with private=true, and the box ends checked.
        clickPreference(prefs, priv);
        await("sent again", () -> server.requests("private").size() == 2);
        await("private", () -> server.user("ann").isPrivate);
        assertEquals("true", server.lastParams("private").get("private"));
        assertTrue(priv.isChecked());

        ((EditTextPreference) prefs.findPreference("displayname_text")).setText("Annie");
        await("display name", () -> "Annie".equals(server.user("ann").displayName));
    }

    /**
     * Finds the preference's row in the screen's list adapter by identity and clicks it there, so
     * the preference reacts as it would to a tap; throws AssertionError when no row holds it, such
     * as for an entry hidden from guests.
     */
    static void clickPreference(UserPreferences screen, Preference pref) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + pref.getKey());
    }

    // ------------------------------------------------------------------ rules

    /** The auto check-in choice made on the form is stored, not just remembered by this CheckinManager. */
    @Test
    public void autoCheckinChoiceIsKept() throws Exception {
        // Toggling SKY on, CAVE on and then SKY off leaves only CAVE chosen.
        signIn("ann");
        CheckinForm sky = start(CheckinForm.class, GamesTest.checkinIntent(game(SKY)));
        CheckinForm cave = start(CheckinForm.class, GamesTest.checkinIntent(game(CAVE)));
        click(sky, R.id.auto_checkin_toggle_button);
        click(cave, R.id.auto_checkin_toggle_button);
        click(sky, R.id.auto_checkin_toggle_button);

        // Clearing the private static _instance means the next instance() call cannot reuse the
        // old manager's memory, so the checks below read what was stored.
        Field single = CheckinManager.class.getDeclaredField("_instance");
        single.setAccessible(true);
        single.set(null, null);
        CheckinForm again = start(CheckinForm.class, GamesTest.checkinIntent(game(CAVE)));
        assertTrue(((CheckBox) again.findViewById(R.id.auto_checkin_toggle_button)).isChecked());
        assertFalse(CheckinManager.instance().shouldAutoCheckin(SKY));
        // The preference screen shows one checkbox per auto check-in package, keyed by package
        // name; SKY, switched off, has none.
        UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
        assertTrue(prefs.findPreference(CAVE) instanceof CheckBoxPreference);
        assertNull(prefs.findPreference(SKY));
    }

    /** Right after a check-in the overlay says so, offers Explore and Edit, and auto check-in holds off. */
    @Test
    public void promptAfterCheckinShowsCheckedIn() throws Exception {
        // After a check-in from the form, starting the game again shows the ordinary prompt in its
        // checked-in form instead of the auto prompt, even though SKY is marked for auto check-in.
        install(SKY, "Sky Hopper");
        signIn("ann");
        CheckinManager.instance().addAutoCheckinPackage(SKY);
        CheckinForm form = start(CheckinForm.class, GamesTest.checkinIntent(new Game(SKY)));
        click(form, R.id.play_and_checkin);
        await("check-in", () -> latestShowing() instanceof CheckinCompleteDialog);

        CheckinManager.instance().gameStarted(new Game(SKY));
        Dialog prompt = latestShowing();
        assertTrue(prompt instanceof CheckinPrompt);
        assertEquals("You checked into Sky Hopper.", banner(prompt));
        assertTrue(visible(prompt, R.id.explore_heyzap_button) && visible(prompt, R.id.edit_checkin_button));
        assertFalse(visible(prompt, R.id.checkin_button));
        // After the wait the server still holds only the form's check-in, so no second check-in
        // was sent automatically.
        waitOutAutoCheckin();
        assertEquals(1, server.checkins().size());
    }
}
