package com.heyzap.android;

import static com.heyzap.android.AccountTest.app;
import static com.heyzap.android.AccountTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.heyzap.android.activity.GameSearch;
import com.heyzap.android.activity.GameTab;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.RequestCache;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The network client and request cache, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends TestSupport {

    @Test
    public void networkClient() throws Exception {
        // Host step: every phone has an ANDROID_ID; Robolectric's is unset.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        HeyzapRestClient.post(app(), "private", new HeyzapRequestParams("private", "1"), new HeyzapResponseHandler());
        awaitToast("Please sign in first.");
        Map<String, String> sent = server.lastParams("private");
        assertEquals("android", sent.get("platform"));
        assertEquals("1", sent.get("non_platform_games"));
        assertTrue(sent.get("device_id").endsWith("_a1b2c3"));
        for (String key : new String[] {"package_version", "country_code", "language_code"}) {
            assertFalse(key, sent.get(key).isEmpty());
        }
        // A server that does not answer in time is a network failure.
        AsyncHttpClient client = client();
        int timeout = client.getTimeout();
        boolean[] failed = {false};
        client.setTimeout(1000); // loopj 1.4.4 takes nothing shorter
        try {
            synchronized (server) {
                HeyzapRestClient.post(app(), "send_feedback", new HeyzapRequestParams("message", "hi"), new HeyzapResponseHandler() {
                    @Override
                    public void onFailure(Throwable error) {
                        failed[0] = true;
                        super.onFailure(error);
                    }
                });
                await("the failure", () -> failed[0]);
                awaitToast("No internet connection");
            }
        } finally {
            client.setTimeout(timeout);
        }
        // A reply callback that throws is reported, not left to crash the app.
        HeyzapRestClient.get(app(), "latest_version", new HeyzapRequestParams(), new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                throw new IllegalStateException("callback fault");
            }
        });
        awaitToast("Something went wrong. Please try again later.");
        assertTrue(ShadowLog.getLogsForTag("AirbrakeNotifier").stream().anyMatch(l -> l.throwable instanceof IllegalStateException));
    }

    @Test
    public void requestCache() throws Exception {
        GameTab first = tab(startHub().get(), "Games");
        String newest = server.games.get(server.games.size() - 1).name;
        await("the games feed", () -> texts(first).contains(newest));
        synchronized (server) {
            server.games.remove(server.games.size() - 1);
        }
        GameTab[] second = new GameTab[1];
        synchronized (server) {
            // The server can't answer while this thread holds it: what shows comes from the cache.
            second[0] = tab(startHub().get(), "Games");
            await("the cached first page", () -> texts(second[0]).contains(newest));
        }
        await("the page from the server", () -> !texts(second[0]).contains(newest));

        // Params of the same letters keep keys of their own: offline, "care" shows nothing cached for "race".
        GameSearch race = start(GameSearch.class, search("race"));
        await("race results", () -> texts(race).contains("Turbo Race"));
        offline(() -> {
            GameSearch care = start(GameSearch.class, search("care"));
            await("the failure row, not the race results", () -> texts(care).contains("Could not load this list."));
            assertFalse(texts(care), texts(care).contains("Turbo Race"));
        });
    }

    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).setClass(app(), GameSearch.class).putExtra(SearchManager.QUERY, query);
    }

    /** Rule: a reply reaches its handler even when nothing else holds the handler (loopj 1.4.4 holds it weakly). */
    @Test
    public void replyReachesUnreferencedHandler() throws Exception {
        AsyncHttpClient client = client();
        Field threads = AsyncHttpClient.class.getDeclaredField("threadPool");
        threads.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) threads.get(client);
        boolean[] replied = {false};
        HeyzapRestClient.get(app(), "latest_version", new HeyzapRequestParams(), new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                replied[0] = true;
            }
        });
        // Without running the main looper: the reply is read and queued, then the handler is collectable.
        long end = System.currentTimeMillis() + 15000;
        while ((server.requests("latest_version").isEmpty() || pool.getActiveCount() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        System.gc();
        await("the reply", () -> replied[0]);
    }

    /** Rule: RequestCache keeps replies 14 days. */
    @Test
    public void cacheAges() throws Exception {
        RequestCache cache = new RequestCache(app());
        cache.insert("probe", "key", "{\"a\":1}");
        assertEquals(1, cache.find("probe", "key").response().getInt("a"));
        File dir = new File(app().getCacheDir(), "request_cache");
        backdate(dir, 13);
        assertNotNull(cache.find("probe", "key"));
        backdate(dir, 15);
        assertNull(cache.find("probe", "key"));
    }

    /** Rule: the session cookie is written to the prefs and a new store (a restarted process) reads it back. */
    @Test
    public void cookiesPersistAcrossRestart() throws Exception {
        AsyncHttpClient client = client();
        client.setCookieStore(newCookieStore());
        signIn("ann");
        CookieStore restarted = newCookieStore();
        boolean found = false;
        for (Cookie c : restarted.getCookies()) {
            found |= c.getName().equals("hz_session");
        }
        assertTrue(found);
        client.setCookieStore(restarted);
        CurrentUser.setFromJson(new JSONObject("{\"profile\":{\"registered\":false}}"));
        CurrentUser.load();
        await("the user of the stored session", () -> CurrentUser.matchesUsername("ann"));
    }

    // ------------------------------------------------------------------ helpers

    static void backdate(File dir, int days) {
        for (File f : dir.listFiles()) {
            f.setLastModified(System.currentTimeMillis() - days * 24L * 3600 * 1000);
        }
    }

    static CookieStore newCookieStore() throws Exception {
        Constructor<?> c = Class.forName("com.heyzap.android.net.HeyzapPersistentCookieStore").getConstructor(Context.class);
        c.setAccessible(true);
        return (CookieStore) c.newInstance(app());
    }

    /** Runs what while the server can't answer and the client waits a second: requests fail as offline. */
    static void offline(Runnable what) throws Exception {
        AsyncHttpClient client = client();
        int timeout = client.getTimeout();
        client.setTimeout(1000);
        try {
            synchronized (server) {
                what.run();
            }
        } finally {
            client.setTimeout(timeout);
        }
    }

    /** The app's one HTTP client. */
    static AsyncHttpClient client() throws Exception {
        Field f = HeyzapRestClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return (AsyncHttpClient) f.get(null);
    }
}
