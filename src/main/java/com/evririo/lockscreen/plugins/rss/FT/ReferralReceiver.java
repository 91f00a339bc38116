/*
 * Handles the Play Store INSTALL_REFERRER broadcast once per install. A flag in its own
 * preferences file blocks repeat broadcasts. The referrer string is saved to utm_prefs_rss for
 * MainActivity.goToGooglePlay, and the recognised utm_* pairs are stored under their own keys. A
 * ReferrerReporter thread then runs the CustomizationConnector work and sends app info, the
 * referral and an install event to GA.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evririo.lockscreen.plugins.rss.FT.statistics.CustomizationConnector;
import com.evririo.lockscreen.plugins.rss.FT.statistics.GA;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class ReferralReceiver extends BroadcastReceiver {
    public static final String REFERRER = "ReferrerIM";
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    
    private static final String IS_RECEIVED_UTM = "is_received_utm_before_" + MainActivity.class.getPackage().getName();
    public static final String UTM_PREFS = "utm_prefs_rss";
    public static final String REFERRER_DATA = "referrer_data";
    public static final String[] EXPECTED_PARAMETERS = {
            UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT, UTM_CAMPAIGN
    };
    private static final String PACKAGE_NAME = "com.evririo.lockscreen";
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // The flag is committed before the extras and referrer are checked. A broadcast that later
        // returns early still counts as received, so no later broadcast is processed.
        SharedPreferences isReceivedPref = context.getSharedPreferences(IS_RECEIVED_UTM, Context.MODE_PRIVATE);
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")&&(!isReceivedPref.getBoolean(IS_RECEIVED_UTM, false))) {
            SharedPreferences.Editor isReceivedEditor = isReceivedPref.edit();
            isReceivedEditor.clear();
            isReceivedEditor.putBoolean(IS_RECEIVED_UTM, true);
            isReceivedEditor.commit();        
            
            final String REFERRER_TAG = "referrer";
            Log.d(REFERRER, "RSS: receive referrer");
            SharedPreferences prefs = context.getSharedPreferences(UTM_PREFS, Context.MODE_PRIVATE);
            
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Touching the extras unparcels them; a malformed bundle throws here
                    extras.containsKey(null);
                }
            } catch (Exception e) {
                return;
            }
    
            String referrer = intent.getStringExtra(REFERRER_TAG);
    
            // A missing or empty referrer extra stops processing; nothing is stored or reported.
            if (null == referrer || 0 == referrer.length()) {
                Log.d(REFERRER, "Error: couldn't find \"" + REFERRER_TAG + "\" extra!");
                return;
            }
    
            Log.d(REFERRER, "Get referrer : " + referrer + ";");
            // Only the first stored referrer counts. If utm_prefs_rss already holds any entry,
            // nothing is written or reported.
            if (prefs.getAll().isEmpty()) {
                SharedPreferences.Editor edit;
                edit = prefs.edit();
                edit.clear();
                // Stores the raw referrer, which goToGooglePlay decodes and encodes once for the
                // store link. A data URI path replaces it when one is present.
                edit.putString(REFERRER_DATA, referrer);
                // For example "utm_source%3Dads%26utm_medium%3Dcpc" decodes to
                // "utm_source=ads&utm_medium=cpc", which is then split on & and on =.
                String clean = Uri.decode(referrer);
                if (intent.getData() != null && intent.getData().getPath() != null) {
                    edit.putString(REFERRER_DATA, intent.getData().getPath());
                    Log.d(REFERRER, "referrer_data = " + intent.getData().getPath());
                }
    
                final String[] params = clean.split("&");
                for (String param : params) {
                    if (param.length() > 0) {
                        final String[] pair = param.split("=");
                        // A pair with no value or an extra "=" (such as "utm_term=a=b", three
                        // parts) is dropped. Keys outside EXPECTED_PARAMETERS are ignored, and a
                        // repeated key keeps its last value.
                        if (pair.length == 2) {
                            final String key = pair[0];
                            final String value = pair[1];
                            for (String name : EXPECTED_PARAMETERS) {
                                if (name.equals(key)) {
                                    edit.putString(key, value);
                                }
                            }
                        }
                    }
                }
                edit.commit();
    
                // After a successful commit REFERRER_DATA is present, so the report thread named
                // ALS_UTM starts with the decoded referrer.
                if (!prefs.getAll().isEmpty()) {
                    final Thread sendReferral = new Thread(new ReferrerReporter(context, clean, "RSS actions", "installed rss", context.getPackageName()), "ALS_UTM");
                    sendReferral.start();
                }
                Log.d(REFERRER, "RSS : success saving into preference!");
            }
        }
    }
    
    
	/**
	 * Runs the superclass connector work with the referrer and then sends three GA calls.
	 * processResponse only logs the HTTP status code and reason phrase.
	 */
	public static class ReferrerReporter extends CustomizationConnector {
        private static final String TAG = ReferrerReporter.class.getSimpleName();
        
        private static final String USER_ACTIONS = "user_actions";
        private static String userActivitiesValue = null;
        
        private String event;
        
        private String additional;
        
        private String category;
        
        private String referrer;

		private GA ga = null;

		public ReferrerReporter(Context context, String referrer, String category, String event, String additional) {
            super(context, referrer);
			ga = GA.getInstance(context);
			this.referrer = referrer;
			this.category = category;
			this.event = event;
            this.additional = additional;
            // The field is static, so each new reporter overwrites the value shared by all
            // instances. The format is category:event:additional, for example "RSS
            // actions:installed rss:" followed by the package name.
            userActivitiesValue = String.format("%s:%s:%s", category, event, additional);
        }
        
		@Override
		public void run() {
            // GA tracking starts only after the superclass run returns.
            super.run();
			ga.trackAppInfo();
			ga.trackReferral(referrer);
			ga.registerEvent(category, event, additional);
        }

        @Override
        protected void processResponse(HttpResponse response) throws IOException {
            Log.d(TAG, "Response received. Code " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        }

    }
}
