/*
 * Runs the plug-in end to end against a LocalServer, with system properties choosing the feed
 * file, a push id, an install referrer and whether the lock screen package exists. It launches the
 * activity, presses Yes on any dialog, delivers the referrer broadcast, runs the sync service that
 * the manifest names and reads the provider's rows. It then waits for the background threads and
 * prints what the servers and the analytics tracker received.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Paths;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the start of the plug-in. Robolectric is the phone; this does the part of Android,
 * Google Play and the lock screen, and prints what comes back. It asserts nothing.
 * mvn -q test -Dtest=PluginRun -Dfeed=FILE [-DpushId=ID] [-Dreferrer=REFERRER] [-Dlockscreen=true]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pushId = System.getProperty("pushId");
        String referrer = System.getProperty("referrer");
        // Without -Dfeed the tests' sample feed is served.
        LocalServer server = new LocalServer(app, Paths.get(System.getProperty("feed", "src/test/resources/sample-feed.xml")));
        try {
            if (pushId != null) {
                // where the push service leaves the id it issued
                app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", pushId).commit();
            }
            // Boolean.getBoolean reads the system property and is true only for -Dlockscreen=true;
            // only the package is installed, with no launcher activity.
            if (Boolean.getBoolean("lockscreen")) {
                PackageInfo lockScreen = new PackageInfo();
                lockScreen.packageName = "com.evririo.lockscreen";
                shadowOf(app.getPackageManager()).installPackage(lockScreen);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog appears only when the activity did not hand off; Yes is pressed and the
            // looper idled so the click's work runs.
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " -> Yes");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            // toUri(0) prints the whole intent, extras included.
            System.out.println("MainActivity started: " + started.toUri(0) + ", finishing: " + activity.isFinishing());

            if (referrer != null) {
                // Addressed to this package, as the install broadcast from Google Play would be.
                app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Stored referrer: " + app.getSharedPreferences(ReferralReceiver.UTM_PREFS, Context.MODE_PRIVATE).getAll());
            }

            // the lock screen's sync action goes to the service that the manifest names for it
            Intent sync = new Intent(app.getString(R.string.sync_action)).setPackage(app.getPackageName());
            String service = app.getPackageManager().resolveService(sync, 0).serviceInfo.name;
            // The class is loaded by the resolved name, so whichever service the manifest names is
            // the one run, and handleIntent runs it synchronously.
            Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), sync).create().handleIntent();
            try (Cursor rows = app.getContentResolver().query(Uri.parse(app.getString(R.string.content_uri)), null, null, null, null)) {
                System.out.println("Rows at " + app.getString(R.string.content_uri) + ":\n" + DatabaseUtils.dumpCursorToString(rows));
            }

            // the install reports and the push registration run on their own threads
            int reports = referrer == null ? 1 : 2;
            // Polls every 50 ms for at most 10 s until the expected event hits have arrived and,
            // when a push id was given, registration has either succeeded or cleared the stored
            // id.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && (Tracker.SENT.stream().filter(hit -> "event".equals(hit.get("&t"))).count() < reports
                    || pushId != null && !GCMRegistrar.isRegisteredOnServer(app) && !GCMRegistrar.getRegistrationId(app).isEmpty());) {
                Thread.sleep(50);
            }
            System.out.println("Customization server received: " + server.reports);
            System.out.println("Push app server registered: " + server.registeredIds);
            System.out.println("Analytics hits: " + Tracker.SENT);
        } finally {
            // The server is stopped even when a step above throws.
            server.stop();
        }
    }
}
