/*
 * Performs a single HTTP GET to the customization server on whichever thread runs it and passes
 * the response to the subclass's processResponse. The request address is the configured default
 * server URL with connection parameters and the app's version name added by WebUtils, plus the
 * referrer when one was given. Any failure, from the package lookup through the request to the
 * subclass's processing, is logged and swallowed, so run never throws.
 */
package com.evririo.lockscreen.plugins.rss.FT.statistics;

import android.content.Context;
import android.util.Log;

import com.evririo.lockscreen.plugins.rss.FT.R;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/**
 * Sends one request to the customization server, carrying the connection parameters and the
 * referrer, and hands the answer to the subclass.
 */
public abstract class CustomizationConnector implements Runnable {
	private static final String TAG = CustomizationConnector.class.getSimpleName();
	private static final String REFERRER = "&referrer=";

	private final Context mContext;
	private final String mReferrer;

	public CustomizationConnector(Context context, String referrer) {
		mContext = context;
		mReferrer = referrer;
	}

	@Override
	public void run() {
		// Plain HTTP only, so that no TLS classes of the platform's older copy are touched; the
		// route follows the device's proxy setting, as HttpURLConnection does.
		try (CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault())).build()) {
			// Try-with-resources closes the client, and with it the connection manager, once
			// processResponse returns, so the subclass must read the response body before
			// returning.
			processResponse(client.execute(new HttpGet(getRequestUrl())));
		} catch (Exception e) {
			Log.e(TAG, "Customization request failed: " + e);
		}
	}

	private String getRequestUrl() throws Exception {
		String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		String url = WebUtils.appendConnectionParams(mContext,
				mContext.getString(R.string.config_customization_server_url_default_value), version);
		// The referrer is encoded as one value, so "a=b&c=d" is sent as referrer=a%3Db%26c%3Dd and
		// cannot add parameters of its own.
		return mReferrer == null ? url : url + REFERRER + URLEncoder.encode(mReferrer, "UTF-8");
	}

	protected abstract void processResponse(HttpResponse response) throws IOException;
}
