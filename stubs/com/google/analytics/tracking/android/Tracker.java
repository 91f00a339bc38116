/*
 * Stand-in for the Google Analytics SDK's tracker, which no registry here serves. It logs each hit
 * that it is given and keeps it in SENT for a run to read; it sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAStandIn";

    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;

    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        Log.i(TAG, "hit " + hit);
        SENT.add(hit);
    }
}
