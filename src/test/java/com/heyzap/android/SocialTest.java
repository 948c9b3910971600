/*
 * Drives the app's social screens in Robolectric against the StubServer: stream item details with
 * comments and likes, badge pages, badge sharing after a check-in, private messages and the
 * follower rules that gate them, and C2DM push handling. Each test seeds the server directly
 * (addUser, item, follows), signs in through the app's own client and starts activities from
 * intents. It then polls with await until the UI or the server's recorded state shows the outcome.
 * Because post() sends as whoever is signed in, a test plays two users by switching with login()
 * between steps.
 */
package com.heyzap.android;

import static com.heyzap.android.PeopleTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.activity.BadgeDetails;
import com.heyzap.android.activity.BadgeShare;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.activity.Notifications;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.activity.UserPreferences;
import com.heyzap.android.activity.YouTab;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.receiver.C2DMHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Badges, stream items, messages and push notifications. A tall screen, so whole lists are laid out. */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends TestSupport {
    /**
     * Content loads after setup returns, so callers await some text before asserting on the
     * screen.
     */
    static StreamDetails details(int streamId) {
        return start(StreamDetails.class, intent(StreamDetails.class).putExtra("streamId", streamId));
    }

    /**
     * The box that comment() fills; a successful post empties it, while error replies leave the
     * text in place.
     */
    static EditText field(StreamDetails d) {
        return d.findViewById(R.id.comment_text);
    }

    /**
     * sendComment gets a null View, so it must not rely on its argument.
     */
    static void comment(StreamDetails d, String text) {
        field(d).setText(text);
        d.sendComment(null);
    }

    /**
     * Gives "" when no dialog has been shown or the latest one is dismissed, so contains() checks
     * simply fail instead of throwing; otherwise gives the newline-joined texts of the dialog's
     * whole window.
     */
    static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    @Test
    public void streamItemDetails() throws Exception {
        // bob only owns the items and never signs in, so his password plays no part.
        server.addUser("bob", "bob@example.com", "x");
        signIn("alice");
        // A kind of item with no header of its own still lists its comments.
        StreamDetails promo = details(item("promotion", "bob", GamesTest.SKY, "").id);
        await("promotion's comments", () -> texts(promo).contains("No comments yet. Be the first to comment!"));
        // A null latest toast means no toast at all, so loading this kind of item raised no error
        // message.
        assertNull(ShadowToast.getTextOfLatestToast());

        StubServer.Item it = item("checkin", "bob", GamesTest.SKY, "Best level ever");
        StreamDetails d = details(it.id);
        ListView list = d.findViewById(R.id.stream_comments_list);
        await("header", () -> texts(d).contains("bob just checked in!") && texts(d).contains("Best level ever"));

        // A whitespace-only comment is refused on the phone with a toast, so the server's comment
        // list stays empty and the later get(0) reads the real comment.
        comment(d, "   ");
        assertEquals("You forgot to fill in a comment", ShadowToast.getTextOfLatestToast());
        comment(d, "Nice one");
        // texts() ends each TextView with a newline, so "alice\nNice one" means the author's name
        // view comes right before the message view in the row.
        await("comment listed", () -> texts(list).contains("alice\nNice one"));
        assertEquals("Nice one", it.comments.get(0).message);
        assertEquals("", field(d).getText().toString());

        // find() matches only a view whose whole text equals "Like", so the "1 Like" count view is
        // never picked.
        find(d.getWindow().getDecorView(), TextView.class, "Like").performClick();
        // After a like the same control reads "Unlike"; the newline after it marks the end of that
        // view's text.
        await("liked", () -> it.likes.contains(server.user("alice")) && texts(d).contains("Unlike\n"));
        await("like count", () -> texts(d).contains("1 Like\n"));
        find(d.getWindow().getDecorView(), TextView.class, "Unlike").performClick();
        // find() gives null until a visible view reads exactly "Like" again, so this waits for
        // both the server and the label.
        await("unliked", () -> it.likes.isEmpty() && find(d.getWindow().getDecorView(), TextView.class, "Like") != null);

        clickRow(list, "Nice one");
        // dialogTexts() as the message prints what the dialog did show if the check fails.
        assertTrue(dialogTexts(), dialogTexts().contains("Delete this comment?\nNice one"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Delete").performClick();
        await("deleted", () -> it.comments.isEmpty() && !texts(list).contains("Nice one"));
    }

    /**
     * The post goes out asynchronously, so callers await the server's message count rather than
     * the screen.
     */
    static void send(Messages m, String text) {
        ((EditText) m.findViewById(R.id.text_field)).setText(text);
        find(m.getWindow().getDecorView(), TextView.class, "Send").performClick();
    }

    @Test
    public void badges() throws Exception {
        signIn("alice");
        // Only Newbie is given, so it is the one unlocked badge and Regular stays locked.
        server.user("alice").badges.add("Newbie");
        UserDetails me = start(UserDetails.class, intent(UserDetails.class).putExtra("user", user("alice")));
        // Like sendComment, showBadges is called with a null View.
        me.showBadges(null);
        Badges b = follow(me, Badges.class);
        // All six badges appear in this order whether unlocked or not.
        await("grid", () -> texts(b).contains("Newbie\nRegular\nConversation Starter\nFriendly\nThe Boss\nRecruiter"));
        assertTrue(texts(b).contains("Your Badges"));
        // The grid is fetched for the profile's user, named in for_username.
        assertEquals("alice", server.lastParams("get_badges").get("for_username"));

        ((View) find(b.getWindow().getDecorView(), TextView.class, "Newbie").getParent()).performClick();
        BadgeDetails won = follow(b, BadgeDetails.class);
        // An unlocked badge's page says Unlocked! and how it was earned.
        assertTrue(texts(won), texts(won).contains("Newbie\nUnlocked!\nYou checked in for the first time!"));
        ((View) find(b.getWindow().getDecorView(), TextView.class, "Regular").getParent()).performClick();
        BadgeDetails clue = follow(b, BadgeDetails.class);
        // A locked badge's page shows how to unlock it instead.
        assertTrue(texts(clue), texts(clue).contains("Regular\nHow to unlock it:\nCheck in 5 times"));

        // With no extras there is no badge to show: the activity toasts and finishes itself.
        BadgeDetails none = start(BadgeDetails.class, intent(BadgeDetails.class));
        assertEquals("Failed to load badge", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void shareABadge() throws Exception {
        signIn("alice");
        // Checks in to the first game the server lists.
        CheckinForm form = start(CheckinForm.class, intent(CheckinForm.class).putExtra("packageName", server.games.get(0).pkg));
        form.checkin(null);
        await("complete dialog", () -> dialogTexts().contains("Checked In!"));
        // The share button lives on the check-in completion dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_share_button).performClick();
        Intent share = null;
        // getNextStartedActivity pops started intents one by one; the loop drains them all and
        // keeps the last one aimed at BadgeShare, since other activities may have been started
        // too.
        for (Intent next; (next = shadowOf(form).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(BadgeShare.class.getName())) share = next;
        }
        assertNotNull("BadgeShare started", share);
        // Robolectric only records the intent, so it is started here by hand.
        BadgeShare bs = start(BadgeShare.class, share);
        await("shared", () -> server.lastParams("share_badge") != null);
        assertEquals("Shared your badge on facebook", ShadowToast.getTextOfLatestToast());
        assertEquals("facebook", server.lastParams("share_badge").get("share_on"));
        // Badge names travel comma-joined, here the two earned by alice's first check-in.
        assertEquals("Newbie,The Boss", server.lastParams("share_badge").get("badges"));
        // Sharing first signed alice in to the share service, which gave her account an id on the
        // server.
        assertNotNull(server.user("alice").facebookId);
        assertTrue(bs.isFinishing());
    }

    @Test
    public void privateMessages() throws Exception {
        // The password "secret" lets login("alice") switch to her later.
        server.addUser("alice", "alice@example.com", "secret");
        signIn("bob");
        // Following both ways is what lets either side send messages; see messagingNeedsFollowers.
        follows("alice", "bob");
        follows("bob", "alice");
        Messages toAlice = start(Messages.class, intent(Messages.class).putExtra("otherUser", user("alice")));
        await("empty thread", () -> texts(toAlice).contains("No messages yet."));
        send(toAlice, "Hi alice");
        // server.messages counts every message from anyone, so 1, 2 and 3 mark each send in turn.
        await("sent", () -> server.messages.size() == 1);

        login("alice");
        // tab() taps the hub's "You" tab and returns that tab's activity.
        YouTab you = tab(start(CheckinHub.class, intent(CheckinHub.class)), "You");
        you.showInbox(null);
        BasicFeed inbox = follow(you, BasicFeed.class);
        ListView rows = inbox.findViewById(R.id.stream_list);
        // The inbox row shows the sender's name above the latest message text.
        await("inbox row", () -> texts(rows).contains("bob\nHi alice"));
        clickRow(rows, "Hi alice");
        Messages fromInbox = follow(inbox, Messages.class);
        await("thread", () -> texts(fromInbox).contains("Hi alice") && texts(fromInbox).contains("Conversation with bob"));
        send(fromInbox, "Hello bob");
        await("reply", () -> server.messages.size() == 2);
        // Both sends land in the thread alice:bob, with the other party named as bob.
        assertEquals("alice:bob", server.lastParams("send_message").get("conversation_id"));
        assertEquals("bob", server.lastParams("send_message").get("other_user"));

        Notifications n = start(Notifications.class, intent(Notifications.class));
        ListView notes = n.findViewById(R.id.notifications_list);
        // A private message shows in the notification list as "sender: text".
        await("pm notification", () -> texts(notes).contains("bob: Hi alice"));
        clickRow(notes, "bob: Hi alice");
        Messages fromNote = follow(n, Messages.class);
        await("thread", () -> texts(fromNote).contains("Hello bob"));
        send(fromNote, "Again");
        await("second reply", () -> server.messages.size() == 3);
        // Opening the thread from a notification reaches the same conversation id as opening it
        // from the inbox.
        assertEquals("alice:bob", server.lastParams("send_message").get("conversation_id"));

        // Once the conversation is closed, bob's messages show in the status bar again.
        HeyzapNotification.updateActiveNotificationTypes();
        // Taking a thread with bob through setup, pause and stop is what closes it here, so no
        // open conversation is showing him.
        Robolectric.buildActivity(Messages.class, intent(Messages.class).putExtra("otherUser", user("bob"))).setup().pause().stop();
        login("bob");
        // bob is logged in first because post() sends as the signed-in user.
        post("send_message", "other_user", "alice", "message", "Still there?");
        login("alice");
        // The broadcast carries no message data; what appears next comes from the notifications
        // the app fetches from the server.
        receive();
        await("status-bar notification", () -> pushed() != null);
        assertEquals("New message from bob", pushed().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** A push message arrives. */
    static void receive() {
        // The C2DM RECEIVE action with the app's package as category and no extras.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.heyzap.android"));
    }

    /**
     * Gives null until some notification is posted, so await can poll it; otherwise gives the
     * first entry in the NotificationManager shadow's list.
     */
    static Notification pushed() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void pushNotifications() throws Exception {
        // A REGISTRATION broadcast with registration_id makes the app report that id to the server
        // through register_device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory("com.heyzap.android").putExtra("registration_id", "reg-42"));
        await("device registered", () -> server.lastParams("register_device") != null);
        assertEquals("reg-42", server.lastParams("register_device").get("registration_id"));
        assertEquals("android", server.lastParams("register_device").get("device_type"));

        server.addUser("bob", "bob@example.com", "secret");
        signIn("alice");
        HeyzapNotification.updateActiveNotificationTypes(); // as the process start does
        // The id is turned to text because post() takes only String key and value pairs.
        String checkin = String.valueOf(item("checkin", "alice", GamesTest.SKY, "hi").id);
        login("bob");
        // bob comments on alice's own check-in, which gives her a notification on the server.
        post("stream_comment", "stream_item_id", checkin, "message", "Great!");
        login("alice");
        receive();
        await("status-bar notification", () -> pushed() != null);
        // Notifications were fetched with status=true.
        assertEquals("true", server.lastParams("get_notifications").get("status"));
        assertEquals("Comment notification", pushed().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bob commented on your check-in", pushed().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An invite-friends notification shows too, and opens Add Friends.
        synchronized (server) {
            // Changed under the server's lock, as item() and follows() do before touching its
            // lists.
            StubServer.Note invite = new StubServer.Note();
            invite.type = "invite_friends";
            invite.message = "Find your friends on Heyzap";
            invite.at = System.currentTimeMillis();
            server.user("alice").notes.add(invite);
        }
        receive();
        // A second push replaces what pushed() reports with the invite notification.
        await("invite notification", () -> "Invite friends".equals(pushed().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        // contentIntent is a PendingIntent; its shadow returns the saved Intent, whose target is
        // AddFriendsOptions.
        assertEquals(AddFriendsOptions.class.getName(), shadowOf(pushed().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Google drops the registration: the next sign-in asks Google for a new id. */
    @Test
    public void pushUnregistration() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.heyzap.android").putExtra("registration_id", "reg-7"));
        // Waits until one register_device call is recorded and the handler reports itself
        // registered.
        await("device registered", () -> server.requests("register_device").size() == 1 && C2DMHandler.isRegistered());
        // The unregistered extra, given instead of registration_id, makes the app call
        // unregister_device.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.heyzap.android").putExtra("unregistered", "com.heyzap.android"));
        await("device unregistered", () -> server.requests("unregister_device").size() == 1);
        // Clears older service starts, so the next one read comes from this sign-in.
        shadowOf(app).clearStartedServices();
        signIn("alice");
        // The REGISTER intent is implicit; TargetSdkContextShadow lets Robolectric start it.
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    /** Posts to the server as the signed-in user, through the app's client, and waits for the answer. */
    static void post(String endpoint, String... kv) {
        HeyzapRequestParams params = new HeyzapRequestParams();
        // kv holds keys and values in turn: ("a","1","b","2") puts a=1 and b=2; an odd count
        // throws on the last key.
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        // The request count before sending is the baseline; a handler with no callbacks gives no
        // reply signal, so a higher count shows the server took the request.
        int before = server.requests(endpoint).size();
        HeyzapRestClient.post(HeyzapApplication.getContext(), endpoint, params, new HeyzapResponseHandler());
        await(endpoint, () -> server.requests(endpoint).size() > before);
    }

    @Test
    public void messagingNeedsFollowers() throws Exception {
        server.addUser("carol", "carol@example.com", "secret");
        signIn("alice");
        // Only alice follows carol; carol does not follow alice.
        server.user("alice").following.add(server.user("carol"));
        Messages m = start(Messages.class, intent(Messages.class).putExtra("otherUser", user("carol")));
        await("footer", () -> texts(m).contains("You can only send messages to people who follow you."));
        // The parent of the text field is the send form, hidden while messaging is not allowed.
        assertEquals(View.GONE, ((View) m.findViewById(R.id.text_field).getParent()).getVisibility());

        // Now the reverse: carol follows alice, and alice follows nobody.
        server.user("carol").following.add(server.user("alice"));
        server.user("alice").following.clear();
        // refresh() asks the server again, so the footer follows the changed lists.
        m.refresh();
        await("other footer", () -> texts(m).contains("You can only send messages to people you follow"));
        // follows() fills both following and followers, unlike the direct edits above, which only
        // changed following lists.
        follows("alice", "carol");
        follows("carol", "alice");
        m.refresh();
        await("form back", () -> ((View) m.findViewById(R.id.text_field).getParent()).getVisibility() == View.VISIBLE
                && !texts(m).contains("You can only send"));
    }

    @Test
    public void commentErrorStatuses() throws Exception {
        signIn("alice");
        StubServer.Item it = item("checkin", "alice", GamesTest.SKY, "hi");
        StreamDetails d = details(it.id);
        await("loaded", () -> texts(d).contains("alice just checked in!"));
        // The server refuses this text with a language status, which appears as a dialog while the
        // typed text is kept.
        comment(d, "this is crap");
        await("language", () -> dialogTexts().contains("Language!\nPlease keep it clean."));
        assertEquals("text kept", "this is crap", field(d).getText().toString());
        // Dismissed so that dialogTexts() returns "" and the next dialog check cannot match this
        // one.
        ShadowDialog.getLatestDialog().dismiss();

        comment(d, "first");
        await("posted", () -> it.comments.size() == 1 && field(d).getText().length() == 0);
        // The same text twice in a row is refused as a repeat; the server still holds one comment.
        comment(d, "first");
        await("slow down", () -> dialogTexts().contains("Slow Down\nYou just posted that."));
        assertEquals("first", field(d).getText().toString());
        assertEquals(1, it.comments.size());

        // Only item 1000 exists, so 1001 names none and the server replies with not found; the
        // toast shows that message with its status code 404.
        StreamDetails gone = details(it.id + 1);
        comment(gone, "hello?");
        await("other status", () -> "Post not found: 404".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationsFilteredByPreference() throws Exception {
        server.addUser("bob", "bob@example.com", "secret");
        signIn("alice");
        // Unchecking a CheckBoxPreference saves false under notify_follow in the shared
        // preferences.
        UserPreferences screen = start(UserPreferences.class, intent(UserPreferences.class));
        ((CheckBoxPreference) screen.findPreference("notify_follow")).setChecked(false);
        String checkin = String.valueOf(item("checkin", "alice", GamesTest.SKY, "hi").id);
        login("bob");
        post("stream_comment", "stream_item_id", checkin, "message", "Great!");
        // The follow is newer than the comment.
        post("follow", "to_follow_username", "alice");
        login("alice");
        receive();
        await("pushed", () -> pushed() != null);
        // With notify_follow off, the follow notification is skipped and the comment one is shown.
        assertEquals("the newer follow is skipped", "Comment notification", pushed().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
