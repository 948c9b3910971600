package com.heyzap.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
        // The JVM's first Application runs J01's start-up job, which asks get_user_data unless a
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

    /** A tab's activity as the hub's child, as the hub's TabHost would start it; Robolectric's starts none. */
    public static <T extends Activity> T tab(CheckinHub hub, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(hub, cls));
        shadowOf(controller.get()).setParent(hub);
        return controller.setup().get();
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
