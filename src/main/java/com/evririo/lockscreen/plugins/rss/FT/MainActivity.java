/*
 * Serves as the launcher entry that starts a background install report and GCM registration, then
 * either hands off to the lock screen app or offers to open its store page. When the lock screen
 * package is installed, it launches it, disables this activity's component and finishes. Otherwise
 * a dialog asks whether to open the store, and every dialog outcome finishes the activity. The
 * store link carries the referrer that ReferralReceiver saved in shared preferences, or fixed NA
 * values when none was saved.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evririo.lockscreen.plugins.rss.FT.gcm.CommonUtilities;
import com.evririo.lockscreen.plugins.rss.FT.gcm.ServerUtilities;
import com.google.android.gcm.GCMRegistrar;

/**
 * This is stub activity to redirect to the active lock screen or to Google Play.
 */
public class MainActivity extends Activity {
    private AsyncTask<Void, Void, Void> mRegisterTask;
    private static final String PACKAGE_NAME = "com.evririo.lockscreen";
	private static int UTM_CONTENT = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		startCustomizationConnector();

        registerGCM();

        if (isInstalledLockScreen(this)) {
            openActiveLockscreen(this);
            // Once disabled, this activity can no longer be started. Flags 0 omits DONT_KILL_APP,
            // so the system may stop this process after the change.
            getPackageManager().setComponentEnabledSetting(getComponentName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            finish();
        } else {
            showDialog(this);
        }
    }

    /**
     * Looks up the lock screen package's ApplicationInfo. NameNotFoundException means the package
     * is not installed; any other outcome counts as installed.
     */
    static boolean isInstalledLockScreen(Context iContext) {
        boolean installed;
        try {
            iContext.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Tries the custom STARTLOCKER action first. If starting it throws, for example when no
     * activity handles that action, it falls back to the package's default launch intent. Both
     * paths send the same origin (this package name) and apk_type "RSS" extras.
     */
    static void openActiveLockscreen(Activity activity) {
		try {
			Intent launchIntent = new Intent("com.evririo.lockscreen.STARTLOCKER");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("origin", activity.getPackageName());
			launchIntent.putExtra("apk_type", "RSS");
			activity.startActivity(launchIntent);
		} catch (Exception e) {
			Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("origin", activity.getPackageName());
			launchIntent.putExtra("apk_type", "RSS");
			activity.startActivity(launchIntent);
		}
    }

    /**
     * Yes opens the store, then finishes. No and cancel (back press or touch outside) only finish.
     * No outcome leaves the activity open behind a dismissed dialog.
     */
    static void showDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.go_to_gp_dialog_title);
        builder.setMessage(R.string.go_to_gp_dialog_message);
        builder.setPositiveButton(R.string.go_to_gp_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToGooglePlay(activity);
                activity.finish();
            }
        });
        builder.setNegativeButton(R.string.go_to_gp_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        builder.show();
    }
	
	/**
	 * Runs on every onCreate and reports on its own thread so onCreate does not wait for the
	 * network. The referrer is null here; category "RSS actions", event "installed rss" and this
	 * package name are sent instead.
	 */
	public void startCustomizationConnector() {
		Thread tInstallReportThread = new Thread(new ReferralReceiver.ReferrerReporter(this, null, "RSS actions",
				"installed rss", getPackageName()));
		tInstallReportThread.start();
	}
	
	
    static void goToGooglePlay(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(ReferralReceiver.UTM_PREFS, Context.MODE_PRIVATE);
        String referrers = prefs.getString(ReferralReceiver.REFERRER_DATA, "");
        // The saved value is decoded and then encoded once, so a raw or percent-encoded value ends
        // up encoded exactly once. For example "utm_source=a&utm_medium=b" becomes
        // "&referrer=utm_source%3Da%26utm_medium%3Db". An empty saved value uses makeNAReferrers.
        referrers = "&referrer=" + Uri.encode((referrers.length() == 0) ? makeNAReferrers() : Uri.decode(referrers));
        try {
            Uri marketUri = Uri.parse("market://details?id=" + PACKAGE_NAME + referrers);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(marketIntent);
        } catch (Exception e) {
            Uri browseUri = Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME + referrers);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, browseUri);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(browserIntent);
        }
    }

    /**
     * Produces source RSS, medium and term NA, and puts MainActivity's Java package name in both
     * campaign and content.
     */
    private static String makeNAReferrers() {
        final String packageName = MainActivity.class.getPackage().getName();
        return "utm_source=RSS&utm_medium=NA&utm_campaign=" + packageName + "&utm_term=NA&utm_content=" + packageName;
    }

    /**
     * Returns early when SERVER_URL is null or when GCMRegistrar.checkDevice or checkManifest
     * throws. An empty registration id starts GCM registration with the sender id. A known id that
     * the server already has is copied into CommonUtilities.GCM_REG_ID. Otherwise the id is sent
     * to the server on an AsyncTask.
     */
    private void registerGCM() {
        if (!checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL") || !checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID")) {
            return;
        }
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            if (GCMRegistrar.isRegisteredOnServer(this)) {
	    		CommonUtilities.GCM_REG_ID = regId;
                Log.v("GCMDemo", "Device is already registered on server. \n");
            } else {
                final Context context = this;
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Network work stays in doInBackground so it never runs on the main
                        // thread. A failed server registration unregisters the device from GCM.
                        boolean registered = ServerUtilities.register(context, regId);
                        if (!registered) {
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Clears the field once the task ends, so a non-null mRegisterTask means a
                        // server registration is still in flight.
                        mRegisterTask = null;
                    }

                };
                // The three nulls are ignored by doInBackground.
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    /**
     * Logs the missing constant's name and returns false for null, true otherwise.
     */
    private boolean checkNotNull(Object reference, String name) {
        if (reference == null) {
            Log.v("GCMDemo", "Please set the " + name + " constant and recompile the app.");
            return false;
        }
        return true;
    }
}
