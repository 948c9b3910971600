/*
 * Drives the check-in hub and its related screens under Robolectric against a stub server,
 * checking what each tab shows, which parameters reach the server and which activity each tap
 * starts. The private helpers walk the window's view tree. click finds a labelled view, taps it
 * and drains the main looper. rows renders every adapter position to read a whole feed. showRow
 * and clickRow scroll to a row and tap it through the list's item-click path. actionButton finds
 * an action-bar icon by the resource its drawable came from. Most tests set up server state before
 * starting the hub, then poll with await, because loads finish after the call that starts them.
 */
package com.heyzap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.DiscoverInstructions;
import com.heyzap.android.activity.DiscoverTab;
import com.heyzap.android.activity.FriendsTab;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.GameTab;
import com.heyzap.android.activity.Notifications;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.dialog.UpdateVersionDialog;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Mixpanel;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.WebFeedView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The hub's tabs, notifications, updates, feedback, analytics; feed rules. */
@RunWith(RobolectricTestRunner.class)
public class HubTest extends TestSupport {
    /**
     * Package names of three example games; feed rows show them by display name, such as Sky
     * Hopper, Cave Quest and Turbo Race.
     */
    private static final String SKY = "com.example.skyhopper", CAVE = "com.example.cavequest", TURBO = "com.example.turborace";

    private static void click(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), TextView.class, text);
        // Fails with the missing label in the message instead of a NullPointerException on the
        // next line.
        assertNotNull("no " + text, view);
        view.performClick();
        // Runs work the click posted to the main looper, so the caller's next assertion sees its
        // effect.
        ShadowLooper.idleMainLooper();
    }

    private static WebFeedView feed(Activity activity) {
        // Returns the first WebFeedView in the window; passing null as the text leaves only the
        // type to match on.
        return find(activity.getWindow().getDecorView(), WebFeedView.class, null);
    }

    /** The texts of all the feed's rows, laid out or not. */
    private static String rows(ListView feed) {
        StringBuilder out = new StringBuilder();
        // A null feed ends the loop at once and yields "", so await conditions stay false until
        // the feed exists. Each position is rendered with a null convertView, so rows outside the
        // visible window are read too.
        for (int i = 0; feed != null && i < feed.getAdapter().getCount(); i++) {
            out.append(texts(feed.getAdapter().getView(i, null, feed)));
        }
        return out.toString();
    }

    /** Scrolls the feed to the row showing text and returns the row's view. */
    private static View showRow(ListView feed, String text) {
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            if (texts(feed.getAdapter().getView(i, null, feed)).contains(text)) {
                // Selecting the row and idling lays it out as a child of the list; before that it
                // may have no view to tap.
                feed.setSelection(i);
                ShadowLooper.idleMainLooper();
                // Children are indexed from the first visible row; for example, position 12 with
                // first visible position 10 is child 2.
                return feed.getChildAt(i - feed.getFirstVisiblePosition());
            }
        }
        // Reached only when no adapter position renders the text.
        throw new AssertionError("no row " + text);
    }

    /** Taps the feed row showing text, as the list does. */
    private static void clickRow(ListView feed, String text) {
        View row = showRow(feed, text);
        // Takes the position back from the laid-out view and the id from the adapter, the same
        // values a real tap on that row passes to the item-click listener.
        int position = feed.getPositionForView(row);
        feed.performItemClick(row, position, feed.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** A clickable action-bar button of the hub, by its drawable. */
    private static View actionButton(View bar, int drawable) {
        // Only image views with a click listener count, so a decorative icon with the same
        // drawable is skipped.
        if (bar instanceof ImageView && bar.hasOnClickListeners()) {
            Drawable icon = ((ImageView) bar).getDrawable();
            // getCreatedFromResId compares the resource id the drawable was loaded from, so a
            // button is matched by its icon rather than by a view id.
            return icon != null && shadowOf(icon).getCreatedFromResId() == drawable ? bar : null;
        }
        // Depth-first over children, returning the first match; a view that is not a group ends
        // the loop at once.
        for (int i = 0; bar instanceof ViewGroup && i < ((ViewGroup) bar).getChildCount(); i++) {
            View found = actionButton(((ViewGroup) bar).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View actionButton(CheckinHub hub, int drawable) {
        // Limits the search to the hub's action bar, so icons elsewhere in the window cannot
        // match.
        return actionButton(hub.findViewById(R.id.action_bar), drawable);
    }

    /** The header's red unread number, or "" when hidden. */
    private static String unreadNumber(CheckinHub hub) {
        View world = actionButton(hub, R.drawable.ic_world);
        // The unread count is the first text view next to the world button, under the same parent;
        // when there is none, the result is "".
        TextView number = find((View) world.getParent(), TextView.class, null);
        return number == null ? "" : number.getText().toString();
    }

    @Test
    public void activityTab() throws Exception {
        signIn("bob");
        follows("bob", "alice");
        item("checkin", "alice", SKY, "Beat the dragon");
        StubServer.Item carols = item("checkin", "carol", CAVE, "Found the crystal");
        item("tip", "carol", CAVE, "Which level is hardest?");
        item("promotion", "carol", TURBO, "");
        GamesTest.install(TURBO, "Turbo Race"); // a promotion of games all installed shows the last
        CheckinHub hub = startHub().get();
        // The hub hosts each tab as a child activity. The friends tab, shown first, is the
        // activity that starts the details screen further down.
        Activity friendsTab = hub.getCurrentActivity();
        assertTrue(friendsTab instanceof FriendsTab);
        // Fewer than 5 followed: Everyone first.
        await("everyone's posts", () -> rows(feed(hub)).contains("alice just checked in!\nSky Hopper\nBeat the dragon")
                && rows(feed(hub)).contains("carol just checked in!\nCave Quest\nFound the crystal") && rows(feed(hub)).contains("Which level is hardest?"));
        // With fewer than five followed users the first load asks for the popular stream.
        assertEquals("popular", server.lastParams("get_stream_main").get("stream_filter"));
        // Turbo Race is the only promoted game and is installed, so the promotion row shows it.
        assertTrue(rows(feed(hub)), rows(feed(hub)).contains("Turbo Race\n0 check ins"));

        click(hub, "Friends");
        await("friends' posts", () -> rows(feed(hub)).contains("Beat the dragon") && !rows(feed(hub)).contains("Found the crystal"));
        // The Friends feed is fetched for the signed-in user by name.
        assertEquals("bob", server.lastParams("get_stream_main").get("for_username"));

        click(hub, "Everyone");
        click(hub, "Filter");
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick a filter", shadowOf(filters).getTitle().toString());
        // The filter choices in display order; index 2 below is "Check ins".
        assertEquals("[Most Recent, Active Discussions, Check ins, Badges, Bosses]", Arrays.toString(shadowOf(filters).getItems()));
        shadowOf(filters).clickOnItem(2);
        await("check-ins only", () -> texts(hub).contains("Filtering By: Check ins") && rows(feed(hub)).contains("Found the crystal")
                && !rows(feed(hub)).contains("Which level is hardest?"));
        // Choosing that filter sends stream_type checkin and removes the tip from the rows.
        assertEquals("checkin", server.lastParams("get_stream_main").get("stream_type"));

        clickRow(feed(hub), "Found the crystal");
        // The tap is handled inside the tab activity, so the started intent is read from its
        // shadow, not the hub's.
        Intent details = shadowOf(friendsTab).getNextStartedActivity();
        assertEquals(StreamDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(carols.id, details.getIntExtra("streamId", -1));
    }

    @Test
    public void gamesTab() {
        signIn("bob");
        item("checkin", "bob", TURBO, "Lap record");
        CheckinHub hub = startHub().get();
        GameTab games = tab(hub, "Games");
        // The Games tab's sub-filters, in order, as one block of text.
        assertTrue(texts(hub).contains("New\nPopular\nFriends\nYou\n"));
        await("new games", () -> rows(feed(hub)).contains("Turbo Race") && rows(feed(hub)).contains("Farm Friends"));
        // The default New filter requests trending games.
        assertEquals("trending", server.lastParams("get_games").get("stream_filter"));

        click(hub, "You");
        await("your games", () -> rows(feed(hub)).contains("Turbo Race\nLast checked in:") && !rows(feed(hub)).contains("Farm Friends"));
        assertEquals("you", server.lastParams("get_games").get("stream_filter"));
        assertEquals("bob", server.lastParams("get_games").get("for_username"));

        clickRow(feed(hub), "Turbo Race");
        Intent details = shadowOf(games).getNextStartedActivity();
        assertEquals(GameDetails.class.getName(), details.getComponent().getClassName());
        // The started activity gets the tapped row's game as a Parcelable extra.
        assertEquals(TURBO, details.<Game>getParcelableExtra("game").getPackageName());

        // Another user signs in while the tab exists: back on it, the You feed shows their games.
        signIn("carol");
        item("checkin", "carol", CAVE, "");
        // Leaving the tab and coming back is what makes it reload for the new user.
        tab(hub, "Activity");
        tab(hub, "Games");
        await("carol's games", () -> rows(feed(hub)).contains("Cave Quest") && !rows(feed(hub)).contains("Turbo Race"));
        // Checks every get_games request made so far, not only the last one, for one sent for
        // carol.
        assertTrue(server.requests("get_games").stream().anyMatch(p -> "carol".equals(p.get("for_username"))));
    }

    @Test
    public void discoverTab() {
        CheckinHub hub = startHub().get();
        DiscoverTab discover = tab(hub, "Discover");
        await("suggested games", () -> rows(feed(hub)).contains("Turbo Race") && rows(feed(hub)).contains("Sky Hopper"));
        assertEquals("popular", server.lastParams("get_games_discovery").get("stream_type"));

        // Taps the hide button inside the Turbo Race row, which must be laid out first.
        showRow(feed(hub), "Turbo Race").findViewById(R.id.hide_button).performClick();
        await("hidden", () -> server.lastParams("game_discovery_exclude") != null);
        assertEquals(TURBO, server.lastParams("game_discovery_exclude").get("game_packages"));
        // The hidden game leaves the feed as well as being excluded on the server.
        assertFalse(rows(feed(hub)).contains("Turbo Race"));

        // Polls because the info button may not be in the action bar yet.
        await("info button", () -> actionButton(hub, R.drawable.ic_info) != null);
        actionButton(hub, R.drawable.ic_info).performClick();
        assertEquals(DiscoverInstructions.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void youTab() {
        CheckinHub hub = startHub().get();
        tab(hub, "You");
        // Signed out, the You tab shows a sign-in prompt with Log In and Sign Up.
        assertTrue(texts(hub).contains("Sign in to see your friends!"));
        assertTrue(texts(hub).contains("Log In\nSign Up"));

        signIn("bob");
        // Signing in while the tab is open replaces the prompt with the user's own profile, with
        // no restart.
        await("own profile", () -> texts(hub).contains("bob\n") && !texts(hub).contains("Sign in to see your friends!"));
    }

    @Test
    public void notifications() {
        signIn("bob");
        StubServer.Item checkin = item("checkin", "bob", SKY, "High score");
        // The note is built and added while holding the server's monitor, so code that locks the
        // same object never sees it half-added.
        synchronized (server) {
            StubServer.Note note = new StubServer.Note();
            note.type = "comment";
            note.message = "alice commented on your check-in";
            note.from = account("alice");
            // Links the note to the check-in, which is why tapping it later opens StreamDetails
            // with checkin.id.
            note.data = new JSONObject(Map.of("stream_item_id", checkin.id));
            note.at = System.currentTimeMillis();
            account("bob").notes.add(note);
        }
        ActivityController<CheckinHub> hubController = startHub();
        CheckinHub hub = hubController.get();
        await("unread number", () -> unreadNumber(hub).equals("1"));

        actionButton(hub, R.drawable.ic_world).performClick();
        Intent open = shadowOf((Activity) hub).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), open.getComponent().getClassName());
        // Pauses the hub while Notifications runs; resuming it at the end is what lets the unread
        // number be read again.
        hubController.pause();
        Notifications notifications = Robolectric.buildActivity(Notifications.class, open).setup().get();
        await("notification rows", () -> rows(feed(notifications)).contains("alice commented on your check-in"));
        // Opening the screen marks the notification as seen on the server.
        assertEquals("1", server.lastParams("get_notifications").get("notification_screen"));
        assertTrue(server.user("bob").notes.get(0).seen);

        clickRow(feed(notifications), "alice commented on your check-in");
        Intent details = shadowOf(notifications).getNextStartedActivity();
        assertEquals(StreamDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(checkin.id, details.getIntExtra("streamId", -1));

        hubController.resume();
        // After the notification was seen, the resumed hub hides the number.
        await("number cleared", () -> unreadNumber(hub).isEmpty());
    }

    @Test
    public void updateTheApp() {
        // With this latest version code on the server, the hub is expected to offer the update
        // dialog.
        server.latestVersionCode = 241;
        CheckinHub hub = startHub().get();
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), TextView.class, "Update Now").performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf((Activity) hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Update Now opens the market page for the app's package and closes the dialog.
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.heyzap.android"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendFeedback() {
        CheckinHub hub = startHub().get();
        Activity friendsTab = hub.getCurrentActivity();
        RoboMenu menu = new RoboMenu(friendsTab);
        // Fills a menu built for the tab activity; the loop keeps the last item titled App
        // Feedback.
        friendsTab.onPrepareOptionsMenu(menu);
        MenuItem feedback = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("App Feedback")) {
                feedback = menu.getItem(i);
            }
        }
        friendsTab.onOptionsItemSelected(feedback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Heyzap Feedback", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Love the new tabs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("thanks", () -> "Thank You!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Love the new tabs", server.lastParams("send_feedback").get("message"));
    }

    @Test
    public void analytics() throws Exception {
        // One sender thread serves the whole JVM and the app spaces its one-event batches 1.5 s
        // apart, so the events of earlier tests would hold this one back past the wait.
        Mixpanel.setRequestDelay(0);
        CheckinHub hub = startHub().get();
        tab(hub, "Games");
        await("games tab event", () -> event("games-tab-not-loggedin") != null);
        JSONObject properties = event("games-tab-not-loggedin").getJSONObject("properties");
        assertFalse(properties.getBoolean("registered"));
        // The event's package_name property is the app's own package.
        assertEquals(HeyzapApplication.HEYZAP_PACKAGE_NAME, properties.getString("package_name"));
    }

    private static JSONObject event(String name) {
        // Returns the first recorded event with the name, or null; optString gives "" for an event
        // without a name, so such events never match or throw.
        for (JSONObject e : server.mixpanelEvents()) {
            if (e.optString("event").equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void feedPagesFromLastRowPosition() {
        // 25 items, more than the 20 rows of a first page, so a Load More row follows them.
        for (int i = 1; i <= 25; i++) {
            item("checkin", "alice", SKY, "Run " + i);
        }
        WebFeedView feed = feed(startHub().get());
        await("first page", () -> feed.size() == 20);
        // The first request carries no offset.
        assertNull(server.lastParams("get_stream_main").get("offset"));
        // The last adapter position is the Load More footer, not an item.
        View more = feed.getAdapter().getView(feed.getAdapter().getCount() - 1, null, feed);
        assertEquals("Load More\n", texts(more));

        more.performClick();
        await("second page", () -> feed.size() == 25);
        // The second request starts at the number of rows already shown: 20 rows give offset "20",
        // and the 5 remaining items bring the feed to 25.
        assertEquals("20", server.lastParams("get_stream_main").get("offset"));
        assertTrue(rows(feed).contains("Run 6\n") && rows(feed).contains("Run 1\n"));
        // The Load More view taken before the click is itself hidden once the last page is in.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void userListFilterNarrowsRowsByName() {
        for (String name : new String[] {"max", "mia", "tom"}) {
            follows(name, "alice");
        }
        // Gives tom a display name, so the rows and the filter below use it.
        account("tom").displayName = "Big Tom";
        Bundle params = new Bundle();
        params.putString("for_username", "alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFeed.class).putExtra("title", "Followers")
                .putExtra("streamObjectName", "followers").putExtra("sourceUrl", "get_followers").putExtra("params", params);
        UserFeed followers = Robolectric.buildActivity(UserFeed.class, intent).setup().get();
        WebFeedView feed = feed(followers);
        await("followers", () -> rows(feed).equals("Big Tom\nmia\nmax\n"));

        EditText filter = followers.findViewById(R.id.list_filter);
        filter.setText("m");
        // "m" keeps mia and max but drops Big Tom, though that name contains an m, so the match is
        // not a plain substring test.
        assertEquals("mia\nmax\n", rows(feed));
        filter.setText("TO");
        // Upper-case "TO" still matches Big Tom, so letter case is ignored.
        assertEquals("Big Tom\n", rows(feed));
        // Back clears the filter and restores every row instead of finishing the activity.
        followers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Big Tom\nmia\nmax\n", rows(feed));
        assertFalse(followers.isFinishing());
    }

    @Test
    public void feedRowTapGoesToListenerElseRowClassElseFeedClass() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedView feed = new FeedView(activity);
        // The feed's own target for rows that set neither a listener nor a class.
        feed.setClickIntentClass(UserDetails.class);
        List<View> heard = new ArrayList<>();
        Feedlette listener = textRow("listener"), rowClass = textRow("row class"), feedClass = textRow("feed class");
        listener.setClickIntentClass(GameDetails.class);
        // This row has both a listener and a class; the listener alone must run.
        listener.setOnClickListener(heard::add);
        rowClass.setClickIntentClass(GameDetails.class);
        rowClass.getExtras().putString("which", "row class");
        feedClass.getExtras().putString("which", "feed class");
        feed.add(listener);
        feed.add(rowClass);
        feed.add(feedClass);
        // Connects the adapter only after all three rows are added.
        feed.connectAdapter();
        activity.setContentView(feed);
        ShadowLooper.idleMainLooper();

        clickRow(feed, "listener");
        assertEquals(1, heard.size());
        // A row with a listener starts no activity even though it names GameDetails.
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickRow(feed, "row class");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameDetails.class.getName(), next.getComponent().getClassName());
        // A row's own class wins over the feed's, and the row's extras ride on the intent.
        assertEquals("row class", next.getStringExtra("which"));
        clickRow(feed, "feed class");
        next = shadowOf(activity).getNextStartedActivity();
        // With no listener or row class, the feed's class is used, still with the row's extras.
        assertEquals(UserDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("feed class", next.getStringExtra("which"));
    }

    private static Feedlette textRow(String text) {
        return new Feedlette() {
            @Override
            public View render(View view, Context context) {
                // Builds a new text view on each call and ignores the recycled view passed in.
                TextView row = new TextView(context);
                row.setText(text);
                return row;
            }
        };
    }

    @Test
    public void activityTabReloadsOnReturnOnlyAfterFiveMinutes() {
        CheckinHub hub = startHub().get();
        await("first load", () -> server.requests("get_stream_main").size() == 1);
        // Sets the last refresh to four minutes ago, inside the window in which returning to the
        // tab does not reload.
        long fourMinutesAgo = appNow() - 4 * 60 * 1000;
        HeyzapApplication.friendsTabLastRefresh.set(fourMinutesAgo);
        tab(hub, "Games");
        tab(hub, "Activity");
        // The unchanged timestamp shows that returning to the tab made no new request.
        assertEquals(fourMinutesAgo, HeyzapApplication.friendsTabLastRefresh.toMillis(true));

        // Six minutes ago is past five, so returning now reloads the feed.
        HeyzapApplication.friendsTabLastRefresh.set(fourMinutesAgo - 2 * 60 * 1000);
        tab(hub, "Games");
        tab(hub, "Activity");
        await("reload", () -> server.requests("get_stream_main").size() == 2);
        // The reload sets the last-refresh time to within a minute of now.
        assertFalse(Utils.olderThanXMinutes(HeyzapApplication.friendsTabLastRefresh, 1));
    }

    /** Now on the app's clock (the host's, not the machine's), in whole seconds. */
    private static long appNow() {
        Time now = new Time();
        now.setToNow();
        // toMillis(true) ignores daylight saving time when converting.
        return now.toMillis(true);
    }

    @Test
    public void updateOfferedAgainAfterFiveDays() {
        // The stored time is in seconds, so milliseconds are divided by 1000; six days are 518,400
        // seconds.
        long sixDaysAgo = appNow() / 1000 - 6 * 24 * 60 * 60;
        RuntimeEnvironment.getApplication().getSharedPreferences("AppUpdateDialogTime", Context.MODE_PRIVATE).edit().putLong("time", sixDaysAgo).commit();
        server.latestVersionCode = 300;
        startHub().get();
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        // Showing the dialog again stores a newer time than the seeded one.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppUpdateDialogTime", Context.MODE_PRIVATE).getLong("time", 0) > sixDaysAgo);
    }

    @Test
    public void headerHidesNotificationsWhenSignedOut() {
        CheckinHub hub = startHub().get();
        // A count of 2 is set while nobody is signed in.
        ActionBarView.setNotificationCount(2);
        ShadowLooper.idleMainLooper();
        View world = actionButton(hub, R.drawable.ic_world);
        // The world button's container stays hidden, and tapping the button starts nothing.
        assertEquals(View.GONE, ((View) world.getParent()).getVisibility());
        world.performClick();
        assertNull(shadowOf((Activity) hub).getNextStartedActivity());
    }
}
