/*
 * Sends named events to Mixpanel and adds the username as mp_name_tag when a user is registered. A
 * throttled overload shares two static maps: the last send time for each event name, and the count
 * of calls since that send. Through them it sends an event at most once per interval and attaches
 * the number of calls it covers. Other helpers derive event names from login state, fire a
 * first-activity event once per process, and log day-milestone retention events from timestamps
 * kept in preferences.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.heyzap.android.model.CurrentUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Analytics {
    
    /**
     * Time of the last throttled send for each event, in milliseconds. An unseen event reads as 0,
     * so its first call passes any interval shorter than the current epoch time.
     */
    static DefaultDict<String, Long> lastSentMap = new DefaultDict<String, Long>(0L);
    /**
     * Calls counted since the last throttled send of each event, removed when one is sent.
     */
    static DefaultDict<String, Integer> frequencySinceLastSentMap = new DefaultDict<String, Integer>(0);
    /**
     * Static, so it resets only when the process restarts.
     */
    static boolean isFirstTimeUser = true;
    
    public synchronized static void event(String eventName) {
        event(eventName, null);
    }
    
    /**
     * A null map is replaced with a new one. A map the caller passes is changed in place when the
     * name tag is added.
     */
    public synchronized static void event(String eventName, HashMap<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        
        if (CurrentUser.isRegistered()) {
            params.put("mp_name_tag", CurrentUser.get().getUsername());
        }
        
        Mixpanel.trackEvent(eventName, params);
    }
    
    /**
     * Sends only when more than timeInterval milliseconds have passed since this event name was
     * last sent. Each call is counted, and a send attaches that count plus a copy rounded to five,
     * then resets the count. E.g. a send, three suppressed calls, then a call past the interval
     * sends frequency 4 and frequency-rounded 5. The params are untouched when the call is
     * suppressed.
     */
    public synchronized static void event(String eventName, HashMap<String, String> params, int timeInterval) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
            
        if (updateEventTime(eventName, timeInterval)) {
            Integer frequency = frequencySinceLastSentMap.get(eventName, 1);
            params.put("frequency", String.valueOf(frequency));
            
            // Rounds to the nearest multiple of five, e.g. frequency 8 gives 5 * (int)2.1 = 10.
            Integer rounded = 5 * (int)(0.5 + frequency / 5.0);
            params.put("frequency-rounded", String.valueOf(rounded));
            
            frequencySinceLastSentMap.remove(eventName);
            event(eventName, params);
        }
    }
    
    public synchronized static void eventWithUserState(String eventName) {
        eventWithUserState(eventName, null);
    }
    
    /**
     * The suffix follows login state at call time, e.g. "x" becomes "x-loggedin" or
     * "x-not-loggedin".
     */
    public synchronized static void eventWithUserState(String eventName, HashMap<String, String> params) {
        String fullEvent;
        if (CurrentUser.isRegistered()) {
            fullEvent = eventName+"-loggedin";
        } else {
            fullEvent = eventName+"-not-loggedin";
        }
        
        event(fullEvent, params);
    }
    
    /**
     * Counts every call, including ones that send. Not synchronized itself; the throttled event()
     * caller holds the lock.
     */
    public static boolean updateEventTime(String eventName, long timeInterval) {
        Long lastSentDate = lastSentMap.get(eventName, 0L);
        Long now = System.currentTimeMillis();

        Integer frequency = frequencySinceLastSentMap.get(eventName, 0);
        frequencySinceLastSentMap.put(eventName, ++frequency);
        
        // The test is strict, so a call exactly timeInterval ms after the last send is suppressed.
        if (now - lastSentDate > timeInterval) {
            lastSentMap.put(eventName, now);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Only the first call in the process does anything, and it sends only for a user who is not
     * registered. A registered user's first call still clears the flag.
     */
    public synchronized static void firstTimeUserActivity(Context context) {
        if (isFirstTimeUser) {
            isFirstTimeUser = false;
            if (!CurrentUser.isRegistered()) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("activity", Utils.getClassName(context));
                event("first-activity-loaded", params);
            }
        }
    }
    
    /**
     * Runs on its own thread, so callers don't wait on preference access. The first launch stores
     * the init time. Each launch fires "<test>-day-N" for every milestone N whose boundary lies
     * after the previous launch and at or before now.
     */
    public static void launchRetentionAB(final String test) {
        new Thread(new Runnable() {
            public void run() {
                String initKey = test + "-init";
                String lastKey = test + "-last";
                
                SharedPreferences prefs = PrefsUtils.getPrefs("retention_ab");
                
                long now = System.currentTimeMillis();
                // On the first launch init is now.
                long init = prefs.getLong(initKey, now);
                // On the first launch there was no previous one, so day 0 counts as crossed.
                long last = prefs.getLong(lastKey, init - 1);
                
                if (!prefs.contains(initKey)) {
                    prefs.edit().putLong(initKey, init).commit();
                }
                
                Logger.log(now, init, last);
                // Time deltas we're going to make.
                List<Integer> dayIntervals = Arrays.asList(0, 1, 2, 3, 4, 5, 10, 20);
                
                for (int day : dayIntervals) {
                    // Milliseconds in the given number of days, e.g. 86,400,000 for day 1.
                    long interval = (long)day * 24 * 60 * 60 * 1000;
                    
                    // Each milestone fires once: now must have reached it and the previous launch
                    // must not have. E.g. launches at init, at +1.5 days and at +3.2 days fire
                    // day-0, then day-1, then day-2 and day-3.
                    if ((now - init >= interval) && (last - init) < interval) {
                        Analytics.event(String.format("%s-day-%d", test, day));
                    }
                }
                // Storing now as the last launch keeps the next launch from firing these
                // milestones again.
                prefs.edit().putLong(lastKey, now).commit();
            }
       }).start();
    }
}
