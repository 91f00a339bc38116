/*
 * Robolectric tests for the launcher activity: it hands off to the lock screen app when that is
 * installed, and otherwise asks whether to open Google Play, building the store link with the
 * campaign referrer. They also check the background work every launch starts: an install report to
 * the customization server, analytics hits captured in Tracker.SENT, and registration of a stored
 * push id with the app server. That work runs on other threads, so tests poll with await, and
 * tearDown waits for each launch's event hit so one test's thread cannot leak hits into the next.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evririo.lockscreen.plugins.rss.FT.gcm.CommonUtilities;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package the activity looks for and that the store links point to.
     */
    static final String LOCK_SCREEN = "com.evririo.lockscreen";

    private Application app;
    private LocalServer server;
    /**
     * Launches in the current test, so tearDown knows how many event hits to wait for.
     */
    private int launches;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tracker.SENT and GCM_REG_ID are static and outlive a test, so both are reset first.
        Tracker.SENT.clear();
        CommonUtilities.GCM_REG_ID = null;
    }

    @After
    public void tearDown() throws Exception {
        // each launch's install report ends with its analytics event: let it end before the next test
        await(() -> sent("event") >= launches);
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for what the plug-in's own threads do. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 10 s; the condition is checked before each sleep, so
        // one already true returns at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    static long sent(String type) {
        // The list is locked while streaming because the plug-in's threads may add hits at the
        // same time.
        synchronized (Tracker.SENT) {
            return Tracker.SENT.stream().filter(hit -> type.equals(hit.get("&t"))).count();
        }
    }

    static boolean sentHit(String type) {
        return sent(type) > 0;
    }

    static Map<String, String> hit(String type) {
        synchronized (Tracker.SENT) {
            // Returns the first hit of that type and throws NoSuchElementException if none was
            // sent.
            return Tracker.SENT.stream().filter(hit -> type.equals(hit.get("&t"))).findFirst().get();
        }
    }

    private MainActivity launch() {
        launches++;
        // setup drives the activity through create, start and resume, so the hand-off or dialog
        // has already happened on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void installLockScreen() {
        PackageInfo info = new PackageInfo();
        info.packageName = LOCK_SCREEN;
        // Installs the package and gives it a MAIN/LAUNCHER activity, so a launch intent for it
        // can be resolved.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(LOCK_SCREEN, LOCK_SCREEN + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private static void assertHandOff(Intent intent, String packageName) {
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals(packageName, intent.getStringExtra("origin"));
        assertEquals("RSS", intent.getStringExtra("apk_type"));
    }

    @Test
    public void withTheLockScreenItHandsOffAndDisablesItself() throws Exception {
        installLockScreen();
        MainActivity activity = launch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.evririo.lockscreen.STARTLOCKER", started.getAction());
        assertHandOff(started, app.getPackageName());
        // After handing off, the activity's own component ends disabled, and the activity
        // finishes.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(activity.getComponentName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handOffFallsBackToTheLaunchIntentWhenStartLockerIsRefused() {
        installLockScreen();
        // With activity checking on, starting an intent that nothing resolves throws; no activity
        // handles STARTLOCKER, so the activity must fall back to the package's launch intent.
        shadowOf(app).checkActivities(true);
        MainActivity activity = launch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(LOCK_SCREEN, started.getComponent().getPackageName());
        assertHandOff(started, app.getPackageName());
    }

    @Test
    public void withoutTheLockScreenYesGoesToGooglePlay() {
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.go_to_gp_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.go_to_gp_dialog_message), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.go_to_gp_dialog_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The dialog keeps the activity open until a button is pressed.
        assertFalse(activity.isFinishing());

        click(AlertDialog.BUTTON_POSITIVE);
        // Idling the main looper runs what the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // With no stored referrer, the default campaign string is used, encoded as one parameter
        // value.
        assertEquals("market://details?id=" + LOCK_SCREEN + "&referrer=" + Uri.encode("utm_source=RSS&utm_medium=NA"
                + "&utm_campaign=com.evririo.lockscreen.plugins.rss.FT&utm_term=NA&utm_content=com.evririo.lockscreen.plugins.rss.FT"),
                market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googlePlayFallsBackToTheWebPageWithTheStoredReferrer() {
        // A stored referrer replaces the default one in the link and is kept exactly as stored.
        app.getSharedPreferences(ReferralReceiver.UTM_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ReferralReceiver.REFERRER_DATA, "utm_source%3Dmail").commit();
        String page = "https://play.google.com/store/apps/details?id=" + LOCK_SCREEN + "&referrer=utm_source%3Dmail";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // Only the web page resolves, so the market: intent throws under activity checking and the
        // activity must open the page instead.
        shadowOf(app).checkActivities(true);

        MainActivity activity = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDecodedStoredReferrerStaysOneParameterOfTheStoreLink() {
        app.getSharedPreferences(ReferralReceiver.UTM_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ReferralReceiver.REFERRER_DATA, "utm_source=mail&utm_medium=email").commit();
        MainActivity activity = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + LOCK_SCREEN + "&referrer=utm_source%3Dmail%26utm_medium%3Demail",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noAndBackFinishWithoutLeaving() {
        MainActivity declined = launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());

        MainActivity backed = launch();
        // Cancelling the dialog is what the Back key does to it.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backed.isFinishing());
        // Neither No nor Back starts any activity.
        assertEquals(null, shadowOf(declined).getNextStartedActivity());
        assertEquals(null, shadowOf(backed).getNextStartedActivity());
    }

    @Test
    public void everyLaunchReportsTheInstall() throws Exception {
        server = new LocalServer(app, FeedSyncTest.FEED);
        launch();
        await(() -> sentHit("event"));
        assertEquals(1, server.reports.size());
        String query = server.reports.get(0);
        // The report carries action, locale, version and a non-empty imei; no referrer parameter
        // appears because none was stored.
        assertTrue(query, query.matches("action=customization&lang=en_US&version=1\\.0&imei=[^&]+"));
        assertTrue(sentHit("appinfo"));
        // With no stored referrer no referral hit is sent.
        assertFalse(sentHit("referral"));
        Map<String, String> event = hit("event");
        assertEquals("RSS actions", event.get("&ec"));
        assertEquals("installed rss", event.get("&ea"));
        assertEquals(app.getPackageName(), event.get("&el"));
        // The hit carries the tracking id from the string resource.
        assertEquals(app.getString(R.string.ga_trackingId), event.get("&tid"));
    }

    @Test
    public void analyticsFollowEvenWhenTheReportFails() throws Exception {
        launch();
        await(() -> sentHit("event"));
        assertTrue(sentHit("appinfo"));
    }

    private void storePushId(String id) {
        // Writes the id under the preferences file and key that GCMRegistrar's registration id is
        // read from in these tests.
        app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", id).commit();
    }

    @Test
    public void aStoredPushIdIsRegisteredOnTheServerOnce() throws Exception {
        server = new LocalServer(app, FeedSyncTest.FEED);
        storePushId("push-1");
        launch();
        await(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertEquals("[push-1]", server.registeredIds.toString());
        // The first launch only registers; GCM_REG_ID stays null until a launch finds the id
        // already on the server.
        assertEquals(null, CommonUtilities.GCM_REG_ID);

        launch();
        // The second launch sees the registered flag and sets GCM_REG_ID without posting again, so
        // the server still holds one id.
        assertEquals("push-1", CommonUtilities.GCM_REG_ID);
        assertEquals(1, server.registeredIds.size());
    }

    @Test
    public void aPushIdTheServerRefusesIsCleared() throws Exception {
        storePushId("push-2");
        launch();
        // With no server the POST fails, and the stored id is cleared while the registered flag
        // stays false.
        await(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }
}
