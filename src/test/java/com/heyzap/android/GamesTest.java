/*
 * Exercises the game screens under Robolectric against the server double from TestSupport:
 * checking in through CheckinForm, game details, search and its suggestion provider, the
 * discussion feed, details and form, and the rate dialog, plus the forms' error and validation
 * rules. Its static helpers are shared with BackgroundTest: install registers a fake launchable
 * package with the shadow package manager, game fetches a game through the real REST client as
 * feeds would, and latestShowing, rows, row and clickRow read and drive dialogs and lists. Each
 * test begins by emptying the DialogQueue singleton. Flows that need an account start as a guest,
 * check that the LoginSignupSplash gate opens, then sign in and feed the gate's result back to the
 * waiting activity.
 */
package com.heyzap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.DiscoverInstructions;
import com.heyzap.android.activity.DiscussionDetails;
import com.heyzap.android.activity.DiscussionFeed;
import com.heyzap.android.activity.DiscussionForm;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.GameSearch;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.android.util.GameProvider;
import com.heyzap.android.util.Utils;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Games: check in, details, search, discussions, the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest extends TestSupport {
    /**
     * A package the server double knows as a game; BackgroundTest uses it too.
     */
    static final String SKY = "com.example.skyhopper";

    /** The dialog queue is a process-wide singleton: start each test with an empty one. */
    @Before
    public void emptyDialogQueue() throws Exception {
        // Nulls the private static _instance field by reflection so that a queue built in an
        // earlier test is not carried over.
        Field f = DialogQueue.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Context ctx() {
        return HeyzapApplication.getContext();
    }

    /** The game as the server describes it, as feeds hand it to the screens. */
    static Game game(String pkg) throws Exception {
        // The one-element array lets the anonymous handler pass the response back; await holds
        // until it is set.
        JSONObject[] got = new JSONObject[1];
        // Asks get_game_data by the server's numeric id for the package, passed as a string, then
        // builds the Game from the response's "game" object; getJSONObject throws JSONException if
        // that key is missing.
        HeyzapRestClient.get(null, "get_game_data", new HeyzapRequestParams("logical_for_game_package", String.valueOf(server.game(pkg).id)),
                new HeyzapResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        got[0] = json;
                    }
                });
        await("game " + pkg, () -> got[0] != null);
        return new Game(got[0].getJSONObject("game"));
    }

    /** Robolectric binds services without creating them: hand out the real service's binder. */
    static void bindableService() {
        // Creates the real service and registers its onBind(null) binder under the service's
        // component name, so that later binds to it connect to this instance.
        HeyzapService service = Robolectric.buildService(HeyzapService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx(), HeyzapService.class), service.onBind(null));
    }

    static void install(String pkg, String label) throws Exception {
        // Registers a package at version 1.0 with the given label, then a Main activity with a
        // MAIN/LAUNCHER filter, so it shows up as installed and launchable; install(SKY, "Sky
        // Hopper") adds com.example.skyhopper.Main.
        ShadowPackageManager pm = shadowOf(ctx().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    static Intent checkinIntent(Game game) {
        // The form takes the game from the "game" extra; checkinErrorStatuses opens it with a bare
        // "packageName" extra instead.
        return new Intent(ctx(), CheckinForm.class).putExtra("game", game);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static Dialog latestShowing() {
        // Only the most recently created dialog is examined: if it has been dismissed this returns
        // null, even while an older dialog is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.stream_list);
    }

    static int rows(ListView l) {
        // Counts data rows only, as the adapter total minus header and footer views, and 0 before
        // any adapter is set; one header, three items and no footer give 4 - 1 - 0 = 3.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** The texts of a list row as the adapter draws it. */
    static String row(ListView l, int i) {
        // Data row i sits after the header views, so its adapter position is offset by the header
        // count.
        int pos = l.getHeaderViewsCount() + i;
        // A fresh view with no recycled one is requested, so the text follows the current data
        // even for rows off screen.
        return texts(l.getAdapter().getView(pos, null, l));
    }

    /** Waits for the list's first row to show the text (the loading placeholder is a row too). */
    static void awaitRow(ListView l, String text) {
        // Testing the first row's text rather than the count is what gets past the loading
        // placeholder, which is a row too.
        await("a row with " + text, () -> rows(l) > 0 && row(l, 0).contains(text));
    }

    static void clickRow(ListView l, int i) {
        int pos = l.getHeaderViewsCount() + i;
        // Clicks at the header-offset position with the adapter's own item id, the same arguments
        // a real tap passes to the item click listener.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
    }

    // ------------------------------------------------------------------ features

    @Test
    public void checkIn() throws Exception {
        // As a guest the form is filled in and submitted; nothing reaches the server and the
        // sign-in gate opens with its call to action.
        Game sky = game(SKY);
        CheckinForm form = start(CheckinForm.class, checkinIntent(sky));
        assertTrue(texts(form).contains("Sky Hopper"));
        ((EditText) form.findViewById(R.id.checkin_message)).setText("Made it to level 3");
        click(form, R.id.play_and_checkin);

        Intent gate = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginSignupSplash.class.getName(), gate.getComponent().getClassName());
        assertEquals("Sign in to Check in!", gate.getStringExtra("cta"));
        assertTrue(server.checkins().isEmpty());

        signIn("ann");
        // Replaying the gate's USER_LOGGED_IN result makes the form send the waiting check-in,
        // with the typed message kept.
        shadowOf(form).receiveResult(gate, LoginSignupSplash.USER_LOGGED_IN, null);
        await("check-in", () -> server.checkins().size() == 1);
        assertEquals("1", server.lastParams("checkin").get("logical_game_context_package"));
        assertEquals("Made it to level 3", server.lastParams("checkin").get("message"));
        // The completion dialog must name the game and show the text Newbie.
        await("complete dialog", () -> latestShowing() != null);
        String shown = texts(latestShowing().getWindow().getDecorView());
        assertTrue(shown, shown.contains("You checked in to Sky Hopper."));
        assertTrue(shown, shown.contains("Newbie"));
    }

    @Test
    public void gameDetails() throws Exception {
        // With the service bound, one check-in and one tip by bob give the check-in count and the
        // boss line checked below.
        bindableService();
        item("checkin", "bob", SKY, "");
        item("tip", "bob", SKY, "Best route to level 9?").body = "Take the left cloud.";
        Game stub = game(SKY);
        GameDetails details = start(GameDetails.class, new Intent(ctx(), GameDetails.class).putExtra("game", stub));
        await("details", () -> texts(details).contains("Best route to level 9?"));
        String t = texts(details);
        for (String s : new String[] {"Sky Hopper", "by Pebble Forge", "1 check ins", "Currently the boss: bob"}) {
            assertTrue(s + " in " + t, t.contains(s));
        }
        // While the package is not installed the button reads Install and opens a market link for
        // it.
        Button action = (Button) details.findViewById(R.id.game_action_button);
        await("install button", () -> "Install".contentEquals(action.getText()));
        action.performClick();
        Intent market = shadowOf(details).getNextStartedActivity();
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=" + SKY));

        // Once the package is installed and the market activity returns, the same button reads
        // Play; with the check-in box ticked it opens CheckinForm with the game.
        install(SKY, "Sky Hopper");
        shadowOf(details).receiveResult(market, Activity.RESULT_CANCELED, null);
        await("play button", () -> "Play".contentEquals(action.getText()));
        ((CheckBox) details.findViewById(R.id.checkin_toggle)).setChecked(true);
        action.performClick();
        Intent checkin = shadowOf(details).getNextStartedActivity();
        assertEquals(CheckinForm.class.getName(), checkin.getComponent().getClassName());
        assertEquals(SKY, ((Game) checkin.getParcelableExtra("game")).getPackageName());

        // A game link opens the details of the game whose id it names.
        signIn("ann");
        // Signed in and following bob, with carol also checking in, the linked page shows one
        // followed player plus one other.
        follows("ann", "bob");
        item("checkin", "carol", SKY, "");
        // Builds a game link with Utils, renders it as HTML and clicks its first URLSpan; the
        // intent this starts must resolve through the package manager to GameDetails.
        TextView text = new TextView(details);
        text.setText(Html.fromHtml(Utils.makeGameLink(String.valueOf(server.game(SKY).id), "Sky Hopper")));
        ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].onClick(text);
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(GameDetails.class.getName(), ctx().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        GameDetails linked = start(GameDetails.class, link);
        await("linked details", () -> texts(linked).contains("by Pebble Forge"));
        assertTrue(texts(linked), texts(linked).contains("bob and 1 other are playing"));
        // The cached game drew first; the faces are those of the game that came after it.
        assertEquals(2, ((ViewGroup) linked.findViewById(R.id.people_playing_faces)).getChildCount());
    }

    @Test
    public void gameSearch() throws Exception {
        // The search intent carries the query "sky", which must reach the server as the term and
        // yield one result row under the heading.
        GameSearch search = start(GameSearch.class, new Intent(Intent.ACTION_SEARCH).setClass(ctx(), GameSearch.class)
                .putExtra(SearchManager.QUERY, "sky"));
        ListView results = (ListView) search.findViewById(R.id.game_search);
        awaitRow(results, "Sky Hopper");
        assertEquals("sky", server.lastParams("game_search").get("term"));
        assertTrue(texts(search).contains("Search Results for 'sky'"));
        assertEquals(1, rows(results));

        // Installs Cave Quest, fills in installed game info, then queries GameProvider's
        // suggestion path with "cave"; the answer must list Cave Quest.
        install("com.example.cavequest", "Cave Quest");
        Package.populateInstalledGameInfo();
        Robolectric.setupContentProvider(GameProvider.class);
        Uri suggest = Uri.parse("content://com.heyzap.android.GameProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/cave");
        await("suggestion", () -> suggestions(suggest).contains("Cave Quest"));
    }

    static String suggestions(Uri uri) {
        StringBuilder out = new StringBuilder();
        // Joins column SUGGEST_COLUMN_TEXT_1 of every row, one per line, so an empty cursor gives
        // an empty result; getColumnIndexOrThrow throws if the column is absent.
        try (Cursor c = ctx().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                out.append(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1))).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void browseDiscussions() throws Exception {
        // bob's tip must be the first feed row with its title and body, and tapping it opens
        // DiscussionDetails.
        item("tip", "bob", SKY, "Best route to level 9?").body = "Take the left cloud.";
        DiscussionFeed feed = start(DiscussionFeed.class, new Intent(ctx(), DiscussionFeed.class).putExtra("game", game(SKY)));
        ListView l = list(feed);
        awaitRow(l, "Best route to level 9?");
        assertTrue(texts(feed).contains("Discussions for Sky Hopper"));
        assertTrue(row(l, 0).contains("Take the left cloud."));
        clickRow(l, 0);
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(DiscussionDetails.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void startDiscussion() throws Exception {
        Intent intent = new Intent(ctx(), DiscussionForm.class).putExtra("game", game(SKY));
        DiscussionForm form = start(DiscussionForm.class, intent);
        ((EditText) form.findViewById(R.id.title)).setText("Boss fight tips");
        ((EditText) form.findViewById(R.id.message)).setText("Jump twice at the end.");
        // As a guest the submit opens the gate; after USER_LOGGED_IN is replayed the tip is posted
        // with title and tip_text and the form finishes with NEW_DISCUSSION_CREATED.
        form.addDiscussion(null);
        Intent gate = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginSignupSplash.class.getName(), gate.getComponent().getClassName());
        signIn("ann");
        shadowOf(form).receiveResult(gate, LoginSignupSplash.USER_LOGGED_IN, null);
        await("form closes", form::isFinishing);
        assertEquals(DiscussionForm.NEW_DISCUSSION_CREATED, shadowOf(form).getResultCode());
        assertEquals("Boss fight tips", server.lastParams("tip").get("title"));
        assertEquals("Jump twice at the end.", server.lastParams("tip").get("tip_text"));

        // The success dialog is looked for on the next activity started, DiscoverInstructions, not
        // on the form.
        start(DiscoverInstructions.class, new Intent(ctx(), DiscoverInstructions.class));
        Dialog done = latestShowing();
        assertNotNull(done);
        assertTrue(texts(done.getWindow().getDecorView()).contains("Great! Discussion Added!"));
    }

    @Test
    public void readAndReply() throws Exception {
        // After the tip is opened, an empty post is refused with a toast, while a filled one shows
        // as the first list row and as the first comment on the server's item.
        item("tip", "bob", SKY, "Best route to level 9?").body = "Take the left cloud.";
        DiscussionFeed feed = start(DiscussionFeed.class, new Intent(ctx(), DiscussionFeed.class).putExtra("game", game(SKY)));
        awaitRow(list(feed), "Best route to level 9?");
        clickRow(list(feed), 0);
        signIn("ann");
        DiscussionDetails details = start(DiscussionDetails.class, shadowOf(feed).getNextStartedActivity());
        await("header", () -> texts(details).contains("Best route to level 9?"));

        click(details, R.id.post_button);
        assertEquals("You forgot to fill in a message", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.text_field)).setText("Thanks, that worked!");
        click(details, R.id.post_button);
        awaitRow(list(details), "Thanks, that worked!");
        assertEquals("Thanks, that worked!", server.items.get(0).comments.get(0).message);
    }

    @Test
    public void rateDialog() throws Exception {
        signIn("ann");
        // Nineteen earlier check-ins plus the form's make twenty on the server; the next activity
        // then shows the rate prompt, whose button opens the app's market page.
        for (int i = 0; i < 19; i++) {
            item("checkin", "ann", "com.example.cavequest", "");
        }
        CurrentUser.load();
        await("19 check-ins", () -> CurrentUser.get().getCheckinsCount() == 19);
        CheckinForm form = start(CheckinForm.class, checkinIntent(game(SKY)));
        click(form, R.id.play_and_checkin);
        await("check-in", () -> latestShowing() instanceof CheckinCompleteDialog);
        assertEquals(20, server.checkins().size());

        DiscoverInstructions next = start(DiscoverInstructions.class, new Intent(ctx(), DiscoverInstructions.class));
        Dialog rate = latestShowing();
        assertTrue(texts(rate.getWindow().getDecorView()).contains("Enjoying the app?"));
        find(rate.getWindow().getDecorView(), Button.class, "Add a Rating").performClick();
        Intent market = shadowOf(next).getNextStartedActivity();
        // Everything from the first & onward is cut, so extra query parameters do not change the
        // comparison.
        assertEquals("market://details?id=com.heyzap.android", market.getDataString().replaceAll("&.*", ""));
    }

    // ------------------------------------------------------------------ rules

    /** 404 names the unknown game; any other failing status (here an expired session) asks to retry; the forms keep their text. */
    @Test
    public void checkinErrorStatuses() throws Exception {
        signIn("ann");
        // Opened with only a package name the server does not know, the check-in gets the 404
        // toast.
        CheckinForm unknown = start(CheckinForm.class, new Intent(ctx(), CheckinForm.class).putExtra("packageName", "com.example.notagame"));
        click(unknown, R.id.play_and_checkin);
        await("404 toast", () -> "Game not in DB, contact support@app.example to let us know".equals(ShadowToast.getTextOfLatestToast()));

        CheckinForm sky = start(CheckinForm.class, checkinIntent(game(SKY)));
        EditText comment = (EditText) sky.findViewById(R.id.checkin_message);
        comment.setText("Level 4");
        DiscussionForm form = start(DiscussionForm.class, new Intent(ctx(), DiscussionForm.class).putExtra("game", game(SKY)));
        ((EditText) form.findViewById(R.id.title)).setText("Tips");
        ((EditText) form.findViewById(R.id.message)).setText("Jump twice.");
        // Resetting the server after both forms are open makes the check-in and the discussion
        // fail; both must stay open, keep their text and show the retry toast.
        server.reset();
        click(sky, R.id.play_and_checkin);
        await("retry toast", () -> "Check in failed. Please retry".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.checkins().isEmpty());
        assertFalse(sky.isFinishing());
        assertEquals("Level 4", comment.getText().toString());

        // Toasts are cleared first so that the awaited toast comes from the discussion and not
        // from the earlier check-in.
        ShadowToast.reset();
        form.addDiscussion(null);
        await("discussion refused", () -> "Check in failed. Please retry".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals("Tips", texts(form.findViewById(R.id.title)).trim());
        assertEquals("Jump twice.", texts(form.findViewById(R.id.message)).trim());
    }

    @Test
    public void discussionNeedsTitleAndMessage() throws Exception {
        signIn("ann");
        DiscussionForm form = start(DiscussionForm.class, new Intent(ctx(), DiscussionForm.class).putExtra("game", game(SKY)));
        EditText title = (EditText) form.findViewById(R.id.title);
        EditText message = (EditText) form.findViewById(R.id.message);
        message.setText("Jump twice.");
        // A missing title is refused first; then a message of spaces only counts as missing too,
        // the typed title stays, and no tip request is sent.
        form.addDiscussion(null);
        assertEquals("Please enter a discussion title.", ShadowToast.getTextOfLatestToast());
        title.setText("Tips");
        message.setText("   ");
        form.addDiscussion(null);
        assertEquals("Please enter a discussion message.", ShadowToast.getTextOfLatestToast());
        assertEquals("Tips", title.getText().toString());
        assertNull(server.lastParams("tip"));
    }
}
