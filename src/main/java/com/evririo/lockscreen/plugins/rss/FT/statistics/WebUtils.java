package com.evririo.lockscreen.plugins.rss.FT.statistics;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Helpers for building request URLs and reading network and telephony details
 */
public class WebUtils {
    private static final String ACTION_URL = "http://203.0.113.10:8080/smartphone/smartAPI?"; 
    private static final String LANG = "lang=";
    private static final String VERSION= "version=";
    private static final String IMEI = "imei=";
    private static final String AMPERSAND = "&";
    private static final CharSequence ANDROID = "android";
    
    /**
     * Cached for the process lifetime once read. A missing device id is stored as "0", so the
     * lookup is never repeated.
     */
    private static String imei = null;
    private static ConnectivityManager conMan = null;
    private static TelephonyManager telephonyManager = null;
    
    /**
     * 
     * @param context
     * @param lockerPackageVersion
     * @return the action URL appended with connection parameters
     */
    public static String getActionURL(Context context,String lockerPackageVersion) {
        // Adds "action=launchmessage&" before the connection parameters, so the result ends with
        // the imei value and has no trailing ampersand.
        return appendConnectionParams(context, ACTION_URL + "action=launchmessage" + AMPERSAND,lockerPackageVersion);
    }  
    
    /**
     * 
     * @param context
     * @param baseUrl
     * @param lockerPackageVersion
     * @return 'baseUrl' appended to standard connection parameter (language, version and imei)
     */
    public static String appendConnectionParams(Context context, String baseUrl,String lockerPackageVersion) {
        final StringBuilder result = new StringBuilder(baseUrl);
        // Every "android" substring is removed from the version, case-sensitively. For example,
        // "2.1android" becomes "2.1".
        result.append(LANG).append("en_US").append(AMPERSAND)
              .append(VERSION).append(lockerPackageVersion.replace(ANDROID,"")).append(AMPERSAND)
              .append(IMEI).append(getIMEI(context));
        return result.toString();
    }

    /**
     * @param context
     * @return the unique identifier of the handset
     */
    public static String getIMEI(final Context context) {
    	// The first caller's context creates the shared TelephonyManager; later contexts are
    	// ignored.
    	if (imei == null) {
    		initTMIfNeeded(context);
			imei = telephonyManager.getDeviceId();
			imei = imei != null ? imei : "0";
    	}
    	
        return imei;
    }

    /**
     * 
     * @param context
     * @return 'True' if the handset is connected to WiFi
     */
    public static boolean isWIFIConnected(Context context) {
		// Built from the first context seen and reused by every later WiFi check.
		if (conMan == null) {
			conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Null when the device has no WiFi; that reports false.
		NetworkInfo wifiNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = wifiNetwork != null ? wifiNetwork.getState() : null;
		// Only CONNECTED counts, so a WiFi link that is still connecting reports false.
		// isNetworkConnected, by contrast, accepts connecting.
		return wifi == NetworkInfo.State.CONNECTED;
    }

    private static WifiInfo getWifiInfo(Context context) {
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /**
     * Looks up its own ConnectivityManager on each call instead of using the cached conMan.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
    	final ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	return mCm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * 
     * @param context
     * @return 'True' if the handset is currently connected to a mobile network
     */
    public static boolean isNetworkConnected(Context context) {
    	// Null when the device has no mobile network type; that reports false.
    	final NetworkInfo ni = getNetworkInfo(context);
    	
        // Test for connection
        if (ni != null && ni.isConnectedOrConnecting()) {
             return true;
        } 
        
        return false;
    }
  
    /**
     * Obtain the names of all visible wireless networks
     * @param context  
     * @return the SSIDs of visible networks as a comma separated list
     */
    public static String getAvailableWifiNetworks(Context context) {
        final StringBuilder networks = new StringBuilder();
        List<ScanResult> results = null;
        
        // Without a WiFi connection nothing is scanned and the result is "". Null scan results
        // also give "".
        if (isWIFIConnected(context) == true) {
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                results = wifi.getScanResults();
            }
            
            if (results != null) {
                for (ScanResult result : results) {
                    // Each SSID gets a leading comma that substring(1) strips. For example, "a"
                    // and "b" give ",a,b", then "a,b". Duplicate SSIDs are kept.
                    networks.append(",").append(result.SSID);
                }
            } else {
                return "";
            }
        }

        return networks.length() != 0 ? networks.substring(1) : "";
    }
    
     /**
     * Obtain the IP address of the current Wifi connection
     * @param context  
     * @return the IP of the connected network
     */
    public static String getWifiNetworkIP(Context context) {
        String result = "";
        final int ip;

        if (isWIFIConnected(context) == true) {
        	ip = getWifiInfo(context).getIpAddress();
            result = String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        }

        return result;
    }

    /**
     * Obtain the IP address of the current mobile network connection
     * @param context  
     * @return the IP of the connected network
     */
    public static String getMobileNetworkIP(Context context) {
    	try {
            // Only used on mobile data with WiFi down. Returns the first non-loopback IPv4 address
            // of any interface in enumeration order; IPv6 addresses are skipped.
            if (isNetworkConnected(context) == true && isWIFIConnected(context) == false) {
		        for ( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        	NetworkInterface intf = en.nextElement();
		        	
		        	for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		        		InetAddress inetAddress = enumIpAddr.nextElement();
		        		if (inetAddress.isLoopbackAddress() == false && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))
		        			return inetAddress.getHostAddress();
		        	}
		        }
            }
        } catch (Exception ex) {
            // Any failure is logged and yields "".
            Log.e("IP Address", ex.toString());
        }
    	
    	return "";
    }
    
    private static String getWifiNetworkSSID(Context context) {
    	return isWIFIConnected(context) ? getWifiInfo(context).getSSID() : "";
    }
      
    /**
     * 
     * @param context
     * @return the name of the APN over which we connect to the network
     */
    public static String getMobileNetworkApnName(Context context) {
    	String output = "";
    	
    	// Not on mobile data, or on WiFi, the result is an encoded "".
    	if (isNetworkConnected(context) == true && isWIFIConnected(context) == false) {
    		Cursor mCursor = null;
    	
	    	try	{
	    		// Reads only the name column of the preferred APN row. A refused or failed query
	    		// leaves output as "".
	    		mCursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), 
	    													 new String[] { "name" }, null, null, null);
	    		if (mCursor != null && mCursor.moveToFirst()) {
	    			output = mCursor.getString(0);
	    		}
	    	} catch (SecurityException e) {
	    		e.printStackTrace();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		// Closed on every path, including after a caught exception.
	    		if (mCursor != null) {
	    			mCursor.close();
	    		}
	    	}    	
    	}
    	
    	// Spaces become "+" and reserved characters are percent-encoded.
    	return URLEncoder.encode(output);
    }
    
	private static void initTMIfNeeded(final Context context) {
		if (telephonyManager == null) {
	        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}
	
	public static TelephonyManager getTelephonyManager(final Context context) {
		initTMIfNeeded(context);
        return telephonyManager;
	}

	/**
	 * Returns only the SSID of the current connection, or "" without WiFi.
	 */
	public static String getActiveWifiNetworks(final Context context) {
		return getWifiNetworkSSID(context);
	}
}
