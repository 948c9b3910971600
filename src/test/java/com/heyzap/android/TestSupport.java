package com.heyzap.android;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.PrefsUtils;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Shared by the tests: one stand-in server for the JVM, set up before the app's client loads. */
public abstract class TestSupport {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        server.useSystemProperties();
        // The JVM's first Application runs the app's start-up job, which asks get_user_data unless a
        // user is loaded; that reply, asked for before any sign-in, would sign the test's user out.
        CurrentUser.setFromJson(new JSONObject("{\"profile\":{\"registered\":false}}"));
    }

    /**
     * The app keeps its user, settings cache and start-up throttle in static fields, which outlive
     * each test's Application: start every test signed out, with empty settings, on an empty server.
     */
    @Before
    public void resetState() throws Exception {
        server.reset();
        Field prefs = PrefsUtils.class.getDeclaredField("defaultSharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        PrefsUtils.getPrefs().edit().clear().commit();
        CurrentUser.setFromJson(new JSONObject("{\"profile\":{\"registered\":false}}"));
    }

    /** Signs a new user of the stand-in server in through the app's own client, as LoginForm does. */
    public static void signIn(String username) {
        server.addUser(username, username + "@example.com", "secret");
        login(username);
    }

    /** Signs an existing user of the server in (password "secret"), as LoginForm does. */
    public static void login(final String username) {
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("username_or_email", username);
        params.put("password", "secret");
        HeyzapRestClient.post(HeyzapApplication.getContext(), "login", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                CurrentUser.setFromJson(json);
            }
        });
        await("signing in " + username, () -> CurrentUser.matchesUsername(username));
    }

    /** Starts an activity from its intent as the system would, up to visible. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The hub as the launcher opens it; signed-out users have skipped the sign-up splash. */
    public static ActivityController<CheckinHub> startHub() {
        PrefsUtils.getPrefs().edit().putBoolean("skip_login_prompt", true).commit();
        return Robolectric.buildActivity(CheckinHub.class).setup();
    }

    /** Taps the tab's indicator and returns its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(CheckinHub hub, String label) {
        TabWidget tabs = hub.getTabHost().getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (texts(tabs.getChildTabViewAt(i)).equals(label + "\n")) {
                tabs.getChildTabViewAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return (T) hub.getCurrentActivity();
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The server's user of this name, added (password "secret") if new. */
    public static StubServer.User account(String name) {
        return server.user(name) != null ? server.user(name) : server.addUser(name, name + "@example.com", "secret");
    }

    /** A stream item already on the server, as the server stores it. */
    public static StubServer.Item item(String action, String username, String pkg, String message) {
        synchronized (server) {
            StubServer.Item it = new StubServer.Item();
            it.id = 1000 + server.items.size();
            it.action = action;
            it.user = account(username);
            it.game = server.game(pkg);
            it.message = message;
            it.at = System.currentTimeMillis();
            server.items.add(it);
            return it;
        }
    }

    /** On the server, who follows whom. */
    public static void follows(String who, String whom) {
        synchronized (server) {
            account(who).following.add(account(whom));
            account(whom).followers.add(account(who));
        }
    }

    /** The first visible view of the class whose texts are exactly text (null: any). */
    public static <T extends View> T find(View root, Class<T> cls, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (cls.isInstance(root) && (text == null || texts(root).equals(text + "\n"))) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of the visible TextViews (buttons and fields included) of a view tree. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
