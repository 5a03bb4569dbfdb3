// Stand-in for the Umeng analytics SDK's MobclickAgent (the served com.umeng.umsdk:common classes fail
// JVM bytecode verification): keeps every event id reported, in order, for reading back
// (getEvents()); nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobclickAgent {
    public enum PageMode { AUTO }

    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private MobclickAgent() { }

    /**
     * Ignores the mode, which in Umeng's SDK chooses automatic or manual page tracking.
     */
    public static void setPageCollectionMode(PageMode mode) { }

    public static void onEvent(Context context, String eventId) { events.add(eventId); }

    public static List<String> getEvents() { return new ArrayList<>(events); }

    public static void clearEvents() { events.clear(); }
}
