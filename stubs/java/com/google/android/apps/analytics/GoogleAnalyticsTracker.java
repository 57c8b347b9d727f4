/*
 * Stand-in for the analytics service's tracker library, which no package registry serves. It
 * records what the app gives it and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;

    public String account;
    public int dispatchPeriod;
    public final Map<Integer, String> customVars = new HashMap<Integer, String>();
    /** Each event as "category/action/label/value". */
    public final List<String> events = new ArrayList<String>();
    public final List<String> pageViews = new ArrayList<String>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /**
     * The context is ignored and nothing is stored or scheduled, unlike the real tracker, which
     * keeps hits on the device and sends them to Google Analytics.
     */
    public void startNewSession(String accountId, Context context) {
        account = accountId;
    }

    public void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public boolean setCustomVar(int index, String name, String value) {
        customVars.put(index, name + "=" + value);
        return true;
    }

    /** Nothing is sent, so nothing is ever dispatched. */
    public boolean dispatch() {
        return false;
    }

    public void trackEvent(String category, String action, String label, int value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String page) {
        pageViews.add(page);
    }
}
