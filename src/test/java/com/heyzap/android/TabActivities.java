/*
 * Robolectric shadows that let a TabActivity host run its tabs' activities. The
 * LocalActivityManager shadow builds each tab's activity on its first startActivity, keyed by tab
 * id, and makes the host its parent and the current activity of the host's ActivityGroup shadow.
 * It forwards the host's resume and pause to the current tab, so at most one tab is resumed. The
 * three empty nested shadows take the place of Robolectric's stock TabActivity, TabHost and
 * TabSpec shadows, so the framework's own code runs for them.
 */
package com.heyzap.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's own TabActivity/TabHost shadows give the hub a detached TabHost
 * that only records tabs, and a real LocalActivityManager can't launch activities under
 * Robolectric. These let the hub's own TabHost work and run each tab's activity as the hub's
 * child (getParent() is the hub), one resumed at a time, as a phone's LocalActivityManager does.
 */
@Implements(LocalActivityManager.class)
public class TabActivities {
    @RealObject LocalActivityManager real;
    /**
     * One controller per tab id, built once and reused, so going back to a tab keeps its activity.
     */
    private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
    /**
     * Tabs that have been through start and postCreate, which run only on a tab's first resume.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private ActivityController<? extends Activity> current;
    /**
     * Whether the host is resumed; a tab is resumed only while this is true.
     */
    private boolean resumed;

    @Implementation
    protected Window startActivity(String id, Intent intent) throws Exception {
        // The manager's private mParent field holds the host activity.
        Activity hub = ReflectionHelpers.getField(real, "mParent");
        ActivityController<? extends Activity> tab = tabs.get(id);
        if (tab == null) {
            tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // The parent is set before create(), so the tab's onCreate already sees the host as
            // getParent().
            shadowOf(tab.get()).setParent(hub);
            tabs.put(id, tab.create());
        }
        // Asking again for the current tab changes nothing and just returns its window.
        if (tab != current) {
            // The outgoing tab is paused only if it had been resumed.
            if (resumed && current != null) {
                current.pause();
            }
            current = tab;
            ((ShadowActivityGroup) Shadow.extract(hub)).setCurrentActivity(tab.get());
            // If the host is not resumed yet, the new tab waits for dispatchResume.
            if (resumed) {
                resume(tab);
            }
        }
        return tab.get().getWindow();
    }

    /**
     * Example: showing tab A, then B, then A again starts each tab once but resumes A twice.
     */
    private void resume(ActivityController<? extends Activity> tab) {
        if (!started.contains(tab)) {
            started.add(tab);
            tab.start().postCreate(null);
        }
        tab.resume();
    }

    /**
     * Called as the host resumes; it resumes the current tab, starting it first if this is its
     * first time.
     */
    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (current != null) {
            resume(current);
        }
    }

    /**
     * The finishing flag is ignored; only the current tab is paused.
     */
    @Implementation
    protected void dispatchPause(boolean finishing) {
        resumed = false;
        if (current != null) {
            current.pause();
        }
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /**
     * Lets the hub's real TabHost build and switch its tabs.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Lets TabSpec's real code set indicators and content.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
