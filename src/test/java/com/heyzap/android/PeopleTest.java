/*
 * Robolectric tests of the people screens: profiles, follow and unfollow, followers lists,
 * reporting a user, friends found in the address book and phone book, friend search, picture
 * upload, the image viewers and the sign-in gate for following. Each test drives real activities
 * against the shared test server, then reads the screen with texts and find and the server's
 * recorded params. The two query-only providers serve static state: CONTACTS and Media.path. A
 * test sets that state before the screen queries it. follow() and sms() read the shadows' records
 * of the last started activity and the last sent text. tapOffline reuses NetworkTest.offline to
 * force a failure before a retry.
 */
package com.heyzap.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.activity.AddFriends;
import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.FriendSearch;
import com.heyzap.android.activity.FriendsFound;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.RegisterForm;
import com.heyzap.android.activity.SimpleGallery;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.activity.UserDetailsImage;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.activity.YouTab;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.User;
import com.heyzap.android.util.ContactCache;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that whole lists are laid out at once. */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends TestSupport {
    /**
     * Builds a minimal User whose username and display name are both name; tests pass it as the
     * "user" extra that opens a UserDetails screen.
     */
    static User user(String name) throws Exception {
        return new User(new JSONObject().put("username", name).put("display_name", name).put("picture", ""));
    }

    /**
     * An explicit intent with no extras, created from the Robolectric application rather than from
     * any activity.
     */
    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Starts what the activity started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the recorded start, so a second follow on the same
        // activity sees the activity started after this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // Only the class name is compared, so a wrong screen fails here, before it is created.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** The intent as the started activity gets it: the host parcels it on the way. */
    static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of what was
        // just written.
        p.setDataPosition(0);
        Intent out = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Extras are read back with this loader, so the Parcelable User can be rebuilt from the
        // parcel.
        out.setExtrasClassLoader(User.class.getClassLoader());
        return out;
    }

    /**
     * Calls the handler directly with a fake item of that id; no menu is inflated or shown.
     */
    static void menu(HeyzapActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** A content provider that only answers queries. */
    public abstract static class Provider extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as started; the write methods change
         * nothing, so queries only ever see the static test data.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's address book: rows of contact id, name, email, phone number. */
    static final List<Object[]> CONTACTS = new ArrayList<>();

    public static class Contacts extends Provider {
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // The email URI reads column 2 of each contact row; any other URI, such as the phone
            // one, reads column 3.
            int at = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? 2 : 3;
            MatrixCursor c = new MatrixCursor(cols);
            for (Object[] r : CONTACTS) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    // Each requested column is filled by name: contact_id and display_name from
                    // the row, data1 from the chosen address, data2 and times_contacted from the
                    // constants 2 and 1, and any other column null.
                    row[i] = cols[i].equals("contact_id") ? r[0] : cols[i].equals("display_name") ? r[1] : cols[i].equals("data1") ? r[at]
                            : cols[i].equals("data2") ? (Object) 2 : cols[i].equals("times_contacted") ? (Object) 1 : null;
                }
                // A contact without the chosen address is skipped. For example, {3L, "Phone Only",
                // null, "5551234"} appears in phone queries with data1 "5551234" but in no email
                // query.
                if (r[at] != null) c.addRow(row);
            }
            return c;
        }
    }

    /** Puts contacts in the phone's address book; ContactCache reads it once per process, so it is made to read again. */
    static void contacts(Object[]... rows) throws Exception {
        // The rows replace those of any earlier call instead of adding to them.
        CONTACTS.clear();
        Collections.addAll(CONTACTS, rows);
        // Registers Contacts for the contacts authority, so the app's queries on ContactsContract
        // URIs reach CONTACTS.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Field f = ContactCache.class.getDeclaredField("_instance");
        f.setAccessible(true);
        // Nulling the static singleton drops an instance built earlier in the process; the
        // contacts must be set before the screen under test reads them.
        f.set(null, null);
    }

    /** The list row that shows text. */
    static View row(ListView list, String text) {
        // Only laid-out children are searched, which is why the class asks for a tall screen. The
        // first row whose text contains text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    static void clickRow(ListView list, String text) {
        View row = row(list, text);
        // getPositionForView turns the child into its adapter position, so the list's item
        // listener gets the row it would get from a real tap.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    @Test
    public void profile() throws Exception {
        signIn("alice");
        server.addUser("bob", "bob@example.com", "x");
        server.addUser("carol", "carol@example.com", "x");
        // The relation is recorded on both sides, in carol's following and bob's followers. The
        // profile must then show one follower.
        server.user("carol").following.add(server.user("bob"));
        server.user("bob").followers.add(server.user("carol"));
        UserDetails a = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("bob")));
        await("bob's profile", () -> texts(a).contains("1\nFollowers"));
        assertTrue(texts(a).contains("Following 0 people"));
        assertNotNull(find(a.getWindow().getDecorView(), TextView.class, "Follow"));

        // carol becomes private and has a request pending with alice, so her profile should show
        // the pending label.
        server.user("carol").isPrivate = true;
        server.user("alice").requested.add(server.user("carol"));
        a.showFollowers(null);
        UserFeed followers = follow(a, UserFeed.class);
        await("followers list", () -> texts(followers).contains("carol"));
        assertTrue(texts(followers).contains("bob's Followers"));
        EditText filter = followers.findViewById(R.id.list_filter);
        filter.setText("cax");
        // Deleting the range 2..3 edits the text as typing would: "cax" becomes "ca". A filter is
        // left active for Back to clear.
        filter.getText().delete(2, 3);
        followers.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("Back clears a filter first", followers.isFinishing());
        assertEquals("", filter.getText().toString());
        // A row opens the profile with its user parcelled; it shows her pending request before the server answers.
        clickRow(followers.findViewById(R.id.user_list), "carol");
        // The intent is parcelled as a real start would parcel it, so the profile gets carol only
        // through the parcelled extra.
        Intent carol = parcelled(shadowOf(followers).getNextStartedActivity());
        // While this thread holds the server's monitor the server can't answer, so the label below
        // can only come from the parcelled user.
        synchronized (server) {
            UserDetails c = start(UserDetails.class, carol);
            assertEquals(View.VISIBLE, c.findViewById(R.id.follow_pending_label).getVisibility());
        }

        a.showTipsHistory(null);
        BasicFeed tips = follow(a, BasicFeed.class);
        await("discussions", () -> texts(tips).contains("bob hasn't created any discussions yet"));
        // The discussions screen must ask the server for bob's stream with stream_type "tip"; bob
        // has none, so the empty text shows.
        assertEquals("tip", server.lastParams("get_stream_for_user").get("stream_type"));
    }

    /** A heyzap://userdetails/<name> link, as other apps send it, with no extras. */
    @Test
    public void profileFromLink() throws Exception {
        server.addUser("bob", "bob@example.com", "x");
        // The intent has no "user" extra, so the profile can only get bob from the link's path.
        UserDetails a = start(UserDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://userdetails/bob")));
        await("bob's profile", () -> "bob".contentEquals(((TextView) a.findViewById(R.id.current_username)).getText()));

        start(UserDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://userdetails/nobody")));
        // For an unknown name the test waits for the progress dialog to close, which shows that
        // the reply was handled.
        await("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        // No toast at all was shown, so the missing user raised no error message.
        assertNull("no fault reported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followAndUnfollow() throws Exception {
        signIn("alice");
        server.addUser("bob", "bob@example.com", "x").badges.add("Newbie");
        UserDetails a = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("bob")));
        // Waiting for bob's badge count means the profile has loaded before Follow is tapped.
        await("profile", () -> texts(a).contains("1\nBadges"));
        find(a.getWindow().getDecorView(), TextView.class, "Follow").performClick();
        await("follow", () -> server.user("alice").following.contains(server.user("bob")));
        await("button hidden", () -> find(a.getWindow().getDecorView(), TextView.class, "Follow") == null);

        // Unfollow comes from the options menu; the Follow button must return once the server has
        // dropped the relation.
        menu(a, HeyzapActivity.MENU_UNFOLLOW);
        await("unfollow", () -> server.user("alice").following.isEmpty());
        await("button back", () -> find(a.getWindow().getDecorView(), TextView.class, "Follow") != null);

        // A row's follow that fails offers its button again.
        follows("carol", "bob");
        a.showFollowers(null);
        ListView list = follow(a, UserFeed.class).findViewById(R.id.user_list);
        await("followers list", () -> texts(list).contains("carol"));
        // The first tap fails offline, and the row must offer Follow again; the second tap,
        // online, must succeed.
        tapOffline(row(list, "carol"), "Follow");
        await("row button back", () -> find(row(list, "carol"), TextView.class, "Follow") != null);
        find(row(list, "carol"), TextView.class, "Follow").performClick();
        await("row follow", () -> server.user("alice").following.contains(server.user("carol")));

        // A private account that follows alice: her follow is only a request.
        server.addUser("dave", "dave@example.com", "x").isPrivate = true;
        follows("dave", "alice");
        // dave is private and follows alice, and alice does not follow him yet.
        UserDetails c = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("dave")));
        await("dave's profile", () -> texts(c).contains("This account is private. Follow to see more."));
        find(c.getWindow().getDecorView(), TextView.class, "Follow").performClick();
        await("pending", () -> find(c.getWindow().getDecorView(), TextView.class, "Follow request pending") != null);
        // Messaging is refused with a toast while the follow is only requested, and no screen is
        // started.
        c.sendMessage(null);
        assertEquals("You can only send messages to people you follow", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void reportUser() throws Exception {
        signIn("alice");
        server.addUser("bob", "bob@example.com", "x");
        UserDetails a = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("bob")));
        menu(a, HeyzapActivity.MENU_REPORT_USER);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is an EditText; the positive button sends its text with bob as
        // the reportee.
        assertEquals("Report User", shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText("rude words");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("thanks", () -> "Thank You!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("bob", server.lastParams("report_user").get("reportee_username"));
        assertEquals("rude words", server.lastParams("report_user").get("message"));
    }

    @Test
    public void addFriendsFromContacts() throws Exception {
        signIn("alice");
        server.addUser("bob", "bob@example.com", "x");
        // bob's email belongs to a server account and dave's does not, while the last two contacts
        // have only phone numbers.
        contacts(new Object[] {1L, "Bob B", "bob@example.com", null}, new Object[] {2L, "Dave D", "dave@example.com", null},
                new Object[] {3L, "Phone Only", null, "5551234"}, new Object[] {4L, "Phone Two", null, "5555678"});
        AddFriendsOptions options = start(AddFriendsOptions.class, intent(AddFriendsOptions.class));
        options.scanAddressBook(null);
        AddFriends a = follow(options, AddFriends.class);
        ListView list = a.findViewById(R.id.friends_list);
        await("contacts found", () -> texts(list).contains("Dave D"));
        String shown = texts(list);
        assertTrue(shown, shown.contains("Your Email Contacts on Heyzap\nAll Friends on Heyzap"));
        assertTrue(shown, shown.contains("Invite Your Email Contacts to Join Heyzap\nAll Email Contacts"));
        // bob is listed by username, not by his address-book name, and phone-only contacts never
        // reach the email list.
        assertFalse(shown, shown.contains("Bob B") || shown.contains("Phone Only"));
        find(row(list, "bob"), TextView.class, "Follow").performClick();
        await("followed", () -> find(row(list, "bob"), TextView.class, "Done") != null);
        assertTrue(server.user("alice").following.contains(server.user("bob")));
        find(row(list, "Dave D"), TextView.class, "Invite").performClick();
        await("invited", () -> find(row(list, "Dave D"), TextView.class, "Done") != null);
        // The invite is sent with the email address as its key and "email" as its method.
        assertEquals("dave@example.com", server.lastParams("invite").get("key"));
        assertEquals("email", server.lastParams("invite").get("method"));

        // SMS invites: each hears only its own send report, once.
        options.scanPhoneBook(null);
        ListView phones = follow(options, AddFriends.class).findViewById(R.id.friends_list);
        await("phone contacts", () -> texts(phones).contains("Phone Two"));
        // The invite reaches the server before any text is sent, so offline it fails with the
        // network toast and the row offers Invite again.
        tapOffline(row(phones, "Phone Only"), "Invite");
        find(row(phones, "Phone Only"), TextView.class, "Invite").performClick(); // offered again
        await("first sms", () -> sms() != null);
        ShadowSmsManager.TextSmsParams first = sms();
        find(row(phones, "Phone Two"), TextView.class, "Invite").performClick();
        // sms() returns only the most recent text, so this waits until Phone Two's message has
        // replaced Phone Only's.
        await("second sms", () -> sms().getDestinationAddress().equals("5555678"));
        // The failure report is sent for Phone Two's message, and idling the main looper delivers
        // the broadcast.
        sms().getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        ShadowLooper.idleMainLooper();
        // The failure leaves Phone Two without Done and does not touch Phone Only's row.
        assertNull(find(row(phones, "Phone Two"), TextView.class, "Done"));
        assertNotNull(find(row(phones, "Phone Only"), TextView.class, "Done"));
        first.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        first.getDeliveryIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // After both of its reports are handled, no receiver is left for either of Phone Only's
        // intents, so each report is heard once.
        for (PendingIntent pi : new PendingIntent[] {first.getSentIntent(), first.getDeliveryIntent()}) {
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(shadowOf(pi).getSavedIntent()));
        }
    }

    /** Taps the labelled view while the server can't answer, until the app reports it offline. */
    static void tapOffline(View root, String label) throws Exception {
        // Clearing earlier toasts means the await below can only match the toast caused by this
        // tap.
        ShadowToast.reset();
        // Runs the tap with a one-second client timeout while the server's monitor is held, so the
        // request fails as a network error.
        NetworkTest.offline(() -> {
            find(root, TextView.class, label).performClick();
            AccountTest.awaitToast("No internet connection");
        });
    }

    static ShadowSmsManager.TextSmsParams sms() {
        // The shadow keeps only the last text sent, and this is null before any text is sent.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void findByNameAndFriendsFound() throws Exception {
        server.addUser("erin", "erin@example.com", "x");
        // erin's email is both in the address book and on a server account, so registration should
        // find her as a friend.
        contacts(new Object[] {1L, "Erin E", "erin@example.com", null});
        RegisterForm r = start(RegisterForm.class, intent(RegisterForm.class));
        ((EditText) r.findViewById(R.id.username)).setText("alice");
        ((EditText) r.findViewById(R.id.email)).setText("alice@example.com");
        ((EditText) r.findViewById(R.id.password)).setText("pw");
        r.onRegisterSubmit(null);
        await("FriendsFound", () -> {
            // peek leaves the start recorded, so the poll can repeat, and the start below can
            // still take it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(FriendsFound.class.getName());
        });
        FriendsFound found = start(FriendsFound.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView list = found.findViewById(R.id.friends_list);
        await("erin listed", () -> texts(list).contains("All Friends on Heyzap\nFollow All\nerin"));

        FriendSearch s = start(FriendSearch.class, intent(FriendSearch.class));
        ((EditText) s.findViewById(R.id.search_query)).setText("er");
        s.search(null);
        ListView results = s.findViewById(R.id.search_results);
        await("search results", () -> texts(results).contains("erin"));
        // The search must send the typed text as q.
        assertEquals("er", server.lastParams("find_friends_by_name").get("q"));
        tapOffline(row(results, "erin"), "Follow");
        find(row(results, "erin"), TextView.class, "Follow").performClick(); // offered again
        await("followed", () -> find(row(results, "erin"), TextView.class, "Done") != null);
        assertTrue(server.user("alice").following.contains(server.user("erin")));

        // Follow All that fails offline must be offered again rather than left pressed.
        tapOffline(list, "Follow All");
        await("Follow All offered again", () -> find(list, TextView.class, "Follow All") != null);
    }

    /** The picture a SmartImageView shows, once it shows a downloaded or decoded bitmap. */
    static Bitmap shown(View v) {
        Drawable d = ((SmartImageView) v).getDrawable();
        // Null while the view shows no BitmapDrawable, so waits can poll until a bitmap arrives.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The gallery picks from the media provider: one picture, a file on disk. */
    public static class Media extends Provider {
        static String path;
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // One row whatever the URI or columns; addRow needs as many values as cols, so the
            // query must ask for exactly two columns.
            c.addRow(new Object[] {path, 0});
            return c;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePictureUpload() throws Exception {
        signIn("alice");
        CheckinHub hub = start(CheckinHub.class, intent(CheckinHub.class));
        YouTab you = tab(hub, "You");
        View icon = you.findViewById(R.id.current_user_icon);
        // The current picture is the 48-pixel-wide one the server serves before any upload.
        await("old picture", () -> shown(icon) != null && shown(icon).getWidth() == 48);

        icon.performClick();
        Intent pick = shadowOf(you).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // A 300 by 200 solid red PNG on disk is the file the Media provider hands back.
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFDD0000);
        File file = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = file.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        // The pick result is delivered directly with a media URI, which the tab resolves through
        // the Media provider.
        you.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
        // Straight after the result, with no waiting, the icon already shows a 100-pixel-wide
        // version of the picked 300-pixel image.
        assertEquals("thumbnail at once", 100, shown(icon).getWidth());

        await("uploaded", () -> server.user("alice").picture != null);
        // After the upload the icon shows the full 300-pixel picture.
        await("new picture shown", () -> shown(icon) != null && shown(icon).getWidth() == 300);
        int c = shown(icon).getPixel(150, 100);
        // The centre pixel (150, 100) only has to be mostly red, not exactly 0xFFDD0000.
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 40);
    }

    @Test
    public void imageViewers() throws Exception {
        // Image URLs share the server's base, with png/ in place of api/.
        String png = server.apiUrl().replace("api/", "png/");
        // The widths asserted below are the sizes named in these URLs: 10, 20 and 30.
        ArrayList<String> urls = new ArrayList<>(List.of(png + "10x10/ff0000.png", png + "20x20/00ff00.png", png + "30x30/0000ff.png"));
        // image_index 1 opens the second URL, the one 20 pixels wide.
        SimpleGallery g = start(SimpleGallery.class, intent(SimpleGallery.class).putStringArrayListExtra("image_urls", urls).putExtra("image_index", 1));
        View big = g.findViewById(R.id.big_picture);
        await("second screenshot", () -> shown(big) != null && shown(big).getWidth() == 20);
        find(g.getWindow().getDecorView(), TextView.class, "Next").performClick();
        await("third", () -> shown(big) != null && shown(big).getWidth() == 30);
        find(g.getWindow().getDecorView(), TextView.class, "Next").performClick();
        // Next from the last image wraps to the first, and Previous from the first wraps back to
        // the last.
        await("wraps to first", () -> shown(big) != null && shown(big).getWidth() == 10);
        find(g.getWindow().getDecorView(), TextView.class, "Previous").performClick();
        await("back to third", () -> shown(big) != null && shown(big).getWidth() == 30);
        find(g.getWindow().getDecorView(), TextView.class, "Done").performClick();
        assertTrue(g.isFinishing());

        server.addUser("bob", "bob@example.com", "x").badges.add("Newbie");
        UserDetails a = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("bob")));
        await("profile", () -> texts(a).contains("1\nBadges"));
        a.findViewById(R.id.current_user_icon).performClick();
        UserDetailsImage img = follow(a, UserDetailsImage.class);
        assertTrue(texts(img).contains("bob"));
        // The profile icon opens a viewer that shows the username and a 200-pixel-wide picture.
        await("big picture", () -> shown(img.findViewById(R.id.big_picture)) != null && shown(img.findViewById(R.id.big_picture)).getWidth() == 200);
    }

    @Test
    public void followGateForUnregisteredViewers() throws Exception {
        server.addUser("bob", "bob@example.com", "x");
        UserDetails a = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("bob")));
        // No one is signed in here, so Follow must open the sign-in screen for a result instead of
        // calling the server.
        find(a.getWindow().getDecorView(), TextView.class, "Follow").performClick();
        Intent gate = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginSignupSplash.class.getName(), gate.getComponent().getClassName());
        assertEquals("Sign in to follow your friend!", gate.getStringExtra("cta"));
        // A cancelled sign-in sends no follow request.
        shadowOf(a).receiveResult(gate, Activity.RESULT_CANCELED, null);
        assertNull("nothing sent while signed out", server.lastParams("follow"));

        find(a.getWindow().getDecorView(), TextView.class, "Follow").performClick();
        gate = shadowOf(a).getNextStartedActivityForResult().intent;
        signIn("alice");
        // Signing in first, and then returning USER_LOGGED_IN, must retry the follow without a
        // second tap.
        shadowOf(a).receiveResult(gate, LoginSignupSplash.USER_LOGGED_IN, null);
        await("follow retried", () -> find(a.getWindow().getDecorView(), TextView.class, "Follow") == null);
        assertTrue(server.user("alice").following.contains(server.user("bob")));
    }
}
