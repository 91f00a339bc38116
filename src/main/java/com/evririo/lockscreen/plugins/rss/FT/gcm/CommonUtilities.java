/*
 * Static values only; the private constructor stops instantiation, and ServerUtilities builds its
 * register address from SERVER_URL.
 */
package com.evririo.lockscreen.plugins.rss.FT.gcm;

/**
 * The push app server's address and the registration id in use.
 */
public final class CommonUtilities {

	public static final String SERVER_URL = "http://203.0.113.10:8080/";

	/**
	 * Set by MainActivity once the id is known to be on the server.
	 */
	public static String GCM_REG_ID = null;

	private CommonUtilities() {
	}
}
