/*
 * Sends a push registration id to the app server as a URL-encoded form POST and records success
 * through GCMRegistrar.
 */
package com.evririo.lockscreen.plugins.rss.FT.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the push app server.
 */
public final class ServerUtilities {
	private static final String TAG = "GCMDemo";
	public static final String REGISTER_URL = CommonUtilities.SERVER_URL + "register";

	private ServerUtilities() {
	}

	/**
	 * Posts the id to the server; on an OK answer marks it as on the server and returns true.
	 */
	public static boolean register(Context context, String regId) {
		HttpURLConnection conn = null;
		try {
			// Form-encoding the id keeps characters such as & or = from splitting it into extra
			// fields, and fixes the body length before sending.
			byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Fixed-length streaming sends a Content-Length equal to the body length, so exactly
			// these bytes must be written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, counts as failure and leaves
			// the registered-on-server flag untouched.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Register failed with error code " + status);
				return false;
			}
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Register failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
