/*
 * Stand-in for Google's push client library, which no registry here serves, with only the members
 * that the plug-in calls. There is no push service here: register() logs the sender id and issues
 * no id. The id and the on-server mark live in this class's own preferences, where a run or a test
 * puts an id as the push service would (key "regId" in the preferences "com.google.android.gcm").
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws unless the manifest asks for a C2D_MESSAGE permission.
     */
    public static void checkManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Any requested permission with this suffix passes, and no receiver is
                    // checked. The library's checkManifest instead wants the permission named
                    // after the app's own package and also inspects the app's broadcast receivers.
                    if (permission.endsWith(".permission.C2D_MESSAGE")) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
        }
        throw new IllegalStateException("Application does not request a C2D_MESSAGE permission");
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Log.v(TAG, "Registering sender " + String.join(",", senderIds) + ": no push service here, no id issued");
    }

    public static void unregister(Context context) {
        // Only clears the stored id and mark, at once. The library's unregister sends an
        // unregister request to the push service instead.
        prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
