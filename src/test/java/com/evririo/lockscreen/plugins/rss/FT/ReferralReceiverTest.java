/*
 * Robolectric tests for the install referrer receiver. The first referrer is stored raw and split
 * into its utm fields, and triggers a customization report carrying the decoded referrer plus a
 * referral analytics hit; later referrers change nothing. A data URI on the broadcast stores its
 * path in place of the raw referrer, and an empty referrer stores and sends nothing. A LocalServer
 * runs in every test to collect the reports.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import static com.evririo.lockscreen.plugins.rss.FT.MainActivityTest.await;
import static com.evririo.lockscreen.plugins.rss.FT.MainActivityTest.hit;
import static com.evririo.lockscreen.plugins.rss.FT.MainActivityTest.sentHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.google.analytics.tracking.android.Tracker;

import java.net.URLEncoder;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {
    /**
     * Percent-encoded as delivered; decoded it holds five utm fields and an extra x=1.
     */
    private static final String REFERRER =
            "utm_source%3Dmail%26utm_medium%3Demail%26utm_term%3Dnews%26utm_content%3Dlink%26utm_campaign%3Dwinter%26x%3D1";

    private Application app;
    private LocalServer server;
    private SharedPreferences utm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Tracker.SENT.clear();
        server = new LocalServer(app, FeedSyncTest.FEED);
        utm = app.getSharedPreferences(ReferralReceiver.UTM_PREFS, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Google Play's broadcast after an install; one with a data URI is sent to the receiver by name. */
    private void sendReferrer(String referrer, Uri data) {
        // An intent with data no longer matches a filter that has no data spec, which is why such
        // intents also name the receiver.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER", data).setPackage(app.getPackageName());
        if (data != null) {
            intent.setComponent(new ComponentName(app, ReferralReceiver.class));
        }
        app.sendBroadcast(intent.putExtra("referrer", referrer));
        // Idling the main looper runs onReceive before the assertions read the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstReferrerIsStoredAndReportedAndLaterOnesAreIgnored() throws Exception {
        sendReferrer(REFERRER, null);
        assertEquals(REFERRER, utm.getString(ReferralReceiver.REFERRER_DATA, null));
        assertEquals("mail", utm.getString(ReferralReceiver.UTM_SOURCE, null));
        assertEquals("email", utm.getString(ReferralReceiver.UTM_MEDIUM, null));
        assertEquals("news", utm.getString(ReferralReceiver.UTM_TERM, null));
        assertEquals("link", utm.getString(ReferralReceiver.UTM_CONTENT, null));
        assertEquals("winter", utm.getString(ReferralReceiver.UTM_CAMPAIGN, null));
        // Six entries: the raw referrer and the five utm fields; x=1 is not kept.
        assertEquals(6, utm.getAll().size());

        String decoded = Uri.decode(REFERRER);
        await(() -> sentHit("event"));
        assertEquals(1, server.reports.size());
        // The report's referrer is the decoded string, encoded again as a single value.
        assertTrue(server.reports.get(0).endsWith("&referrer=" + URLEncoder.encode(decoded, "UTF-8")));
        assertEquals(decoded, hit("referral").get("&cs"));

        // A second referrer leaves the stored fields and the report count unchanged.
        sendReferrer("utm_source%3Dother", null);
        assertEquals("mail", utm.getString(ReferralReceiver.UTM_SOURCE, null));
        assertEquals(1, server.reports.size());
    }

    @Test
    public void theDataUriPathIsStoredInsteadOfTheRawReferrer() throws Exception {
        sendReferrer(REFERRER, Uri.parse("http://example.com/campaign"));
        // The URI's path replaces the raw referrer, while the utm fields still come from the
        // referrer extra.
        assertEquals("/campaign", utm.getString(ReferralReceiver.REFERRER_DATA, null));
        assertEquals("mail", utm.getString(ReferralReceiver.UTM_SOURCE, null));
        await(() -> sentHit("event"));
    }

    @Test
    public void anEmptyReferrerStoresAndSendsNothing() {
        sendReferrer("", null);
        assertTrue(utm.getAll().isEmpty());
        assertTrue(server.reports.isEmpty());
        // Neither a report nor any analytics hit follows an empty referrer.
        assertTrue(Tracker.SENT.isEmpty());
    }
}
