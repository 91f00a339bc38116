/*
 * Builds analytics hits as maps keyed by measurement-protocol parameter names and sends them
 * through one Tracker shared by the process. getInstance creates that instance on first use and
 * keeps the application context rather than the caller's.
 */
package com.evririo.lockscreen.plugins.rss.FT.statistics;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evririo.lockscreen.plugins.rss.FT.R;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The plug-in's analytics hits, each sent with R.string.ga_trackingId.
 */
public class GA {
	private static GA sInstance;

	private final Context mContext;
	private final Tracker mTracker;

	private GA(Context context) {
		mContext = context;
		mTracker = new Tracker(context.getString(R.string.ga_trackingId));
	}

	public static synchronized GA getInstance(Context context) {
		if (sInstance == null) {
			// Creation is synchronized, so concurrent first calls still share one Tracker.
			sInstance = new GA(context.getApplicationContext());
		}
		return sInstance;
	}

	public void trackAppInfo() {
		Map<String, String> hit = hit("appinfo");
		hit.put("&an", mContext.getPackageName());
		try {
			// &av is the version name from the package manager; if the lookup throws, the hit is
			// still sent without it.
			hit.put("&av", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// the package always knows itself
		}
		mTracker.send(hit);
	}

	/**
	 * Reports the campaign referrer; a null referrer reports nothing.
	 */
	public void trackReferral(String referrer) {
		if (referrer != null) {
			Map<String, String> hit = hit("referral");
			hit.put("&cs", referrer);
			mTracker.send(hit);
		}
	}

	public void registerEvent(String category, String action, String label) {
		Map<String, String> hit = hit("event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		hit.put("&el", label);
		mTracker.send(hit);
	}

	/**
	 * Every hit starts with its type under &t, the key the tests filter on.
	 */
	private static Map<String, String> hit(String type) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", type);
		return hit;
	}
}
