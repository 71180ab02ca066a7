/*
 * Collects details about the device, the app build and the current network and packs them into a
 * JSON object for transaction requests. getInfoAsJSON starts from the object built once by
 * getStaticInfo and adds the network class, carrier name and Play services version on each call.
 * The network class comes from the active connection: wifi, or, for mobile, a 2G/3G/4G bucket from
 * the telephony network type. The other helpers answer single questions (display size, country,
 * connectivity, location providers) through the matching system services.
 */
package com.Zallezo.Transactions;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ZPDeviceInfo {

	/**
	 * Fallback value sent when a reading can't be made, such as no connected network or an
	 * unmapped mobile network type.
	 */
	public static String NOT_AVAIL = "na";
	
	private static String _2G = "2G"; 
	
	private static String _3G = "3G"; 
	
	private static String _4G = "4G"; 

	private static String WIFI = "wifi";
	
	private static String OS_VER = "os_ver";
	
	private static String OS = "os";
	
	private static String APP_VER = "app_ver";

	private static String MODEL = "model";

	private static String MANF = "manf";
	
	private static String NW = "nw";
	
	private static String CARRIER = "carrier";
	
	private static String DISPLAY = "display";
	
	private static String PRODUCT = "product"; //android.os.Build.PRODUCT
	
	private static String COUNTRYCODE = "country_code";
	
	private static String PLAYSER_VER = "drd_playservice_ver";
	
	private static String MNC = "mnc";
	
	private static String MCC = "mcc";
	
	/**
	 * Cached once per process from the first Context passed in; later calls reuse this same
	 * object, so any keys added to it stay on it.
	 */
	private static JSONObject sStaticInfo;
	
	protected static JSONObject getStaticInfo(Context context) {
		
		// Only the first call fills the fields; app version, display size, build data and SIM
		// country are treated as fixed for the process lifetime.
		if (sStaticInfo == null) {
			
			sStaticInfo = new JSONObject();
			
			try {
				
				sStaticInfo.put(APP_VER, ZPApplication.getVersionName());
				
				sStaticInfo.put(DISPLAY, ZPDeviceInfo.getDisplayDimentions(context));
				
				sStaticInfo.put(PRODUCT, android.os.Build.PRODUCT);
				
				sStaticInfo.put(MODEL, android.os.Build.MODEL);
				
				sStaticInfo.put(MANF, android.os.Build.MANUFACTURER);
				
				sStaticInfo.put(OS, "android");
				
				sStaticInfo.put(OS_VER, android.os.Build.VERSION.RELEASE);
				
				sStaticInfo.put(COUNTRYCODE,getCountryCode(context));
				
			}catch(JSONException ignore) {
				
			}
			
		}
		
		return sStaticInfo;
		
	}
	
	public static JSONObject getInfoAsJSON(Context context) {
		
		// This is the cached static object itself, so the dynamic keys below are written into it
		// and overwrite the previous call's values.
		JSONObject deviceInfo = ZPDeviceInfo.getStaticInfo(context);
		
		if(deviceInfo == null) {
			deviceInfo = new JSONObject();
		}
		
		try {
		
			deviceInfo.put(NW,ZPDeviceInfo.getNetworkClass(context));
			
			deviceInfo.put(CARRIER,getOperatorName(context));
			
			deviceInfo.put(PLAYSER_VER,GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
			
		}catch(JSONException ignore) {
			
		}
		
		return deviceInfo;
		
	}
	
	public static String getDisplayDimentions(Context context) {
		
	    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    
		String displayDeminstions = new String();
		
		// Width comes before height, joined by an upper-case X; a 1080 by 1920 display gives
		// "1080X1920".
		displayDeminstions = String.format(ZPConstants.DEFAULT_LOCALE,
    			"%dX%d", display.getWidth(), display.getHeight());
		
		return displayDeminstions;
	}
	
	public static int getDisplayHeight(Context context) {
		
		// -1 is returned when no display is obtained.
		int width = -1;
		Display display = getDisplay(context);
	    
		if(display != null) {
			width = display.getHeight();
		}
					
		return width;
	}
	
	public static int getDisplayWidth(Context context) {
		
		
		// -1 is returned when no display is obtained.
		int width = -1;
		Display display = getDisplay(context);
	    
		if(display != null) {
			width = display.getWidth();
		}
		  
		return width;
	}
	
	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

    public static String getNetworkClass(Context context) {
    	
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        
        // A network that is present but not connected counts as unavailable, as does any connected
        // type other than wifi or mobile.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            	return WIFI;
            } 
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile connections are bucketed further by the telephony network type.
                return getMobileNetworkClass(context);
            }
        }
        
        return NOT_AVAIL;
    }
    
    public static String getMobileNetworkClass(Context context) {
    	
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Returns an empty string here rather than NOT_AVAIL, so callers can see "" as well as
        // "na" for the network class.
        if(mTelephonyManager == null) {
        	//Should never happen, shoots in despirant cases.
        	return "";
        }
        
        /*
         * Possible TYPE - NETWORK_TYPE_1xRTT = 7;
         * NETWORK_TYPE_CDMA = 4;
         * NETWORK_TYPE_EDGE = 2;
         * NETWORK_TYPE_LTE = 13;
         * NETWORK_TYPE_UNKNOWN = 0;
         * NETWORK_TYPE_EVDO_0 = 5;
         * NETWORK_TYPE_EVDO_A = 6;
         * NETWORK_TYPE_GPRS = 1;
         * NETWORK_TYPE_HSDPA = 8;
         * NETWORK_TYPE_HSPA = 10;
         * NETWORK_TYPE_HSUPA = 9;
         * NETWORK_TYPE_UMTS = 3;
         */
        
        int networkType = mTelephonyManager.getNetworkType();
        
        // Types not listed, including NETWORK_TYPE_UNKNOWN (0), fall to the default and report
        // "na".
        switch (networkType) {
        
        	case TelephonyManager.NETWORK_TYPE_GPRS:
        	case TelephonyManager.NETWORK_TYPE_EDGE:
        	case TelephonyManager.NETWORK_TYPE_CDMA:
        	case TelephonyManager.NETWORK_TYPE_1xRTT:
        	case TelephonyManager.NETWORK_TYPE_IDEN:
        	{
                return _2G;
        	}
        	case TelephonyManager.NETWORK_TYPE_UMTS:
        	case TelephonyManager.NETWORK_TYPE_EVDO_0:
        	case TelephonyManager.NETWORK_TYPE_EVDO_A:
        	case TelephonyManager.NETWORK_TYPE_HSDPA:
        	case TelephonyManager.NETWORK_TYPE_HSUPA:
        	case TelephonyManager.NETWORK_TYPE_HSPA:
        	case TelephonyManager.NETWORK_TYPE_EVDO_B:
        	case TelephonyManager.NETWORK_TYPE_EHRPD:
        	case TelephonyManager.NETWORK_TYPE_HSPAP:
        	{
                return _3G;
            }
        	case TelephonyManager.NETWORK_TYPE_LTE:
            {
                return _4G;
            }
        	default:
        	{
        		return NOT_AVAIL;
        	}
        }
    }
    
    public static String getCountryCode(Context context) {
    	
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	if(tm != null) {
    		// Upper-casing with Locale.US keeps the result the same under any device language; a
    		// SIM ISO of "in" becomes "IN".
    		return tm.getSimCountryIso().toUpperCase(Locale.US);
    	}
    	
    	return "";
    }

    public static int getMNC(Context context) {
		// Read from the resource configuration rather than from the telephony service; Android
		// reports 0 when it is undefined.
		return context.getResources().getConfiguration().mnc;
	}
    
    public static int getMCC(Context context) {
		return context.getResources().getConfiguration().mcc;
	}
    
    public static String getOperatorName(Context context) {
    	
    	TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  

        if(manager != null) {
        	// Returns the name of the registered network operator.
        	return manager.getNetworkOperatorName();
        }
         
        return NOT_AVAIL;
  }
    
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked, whatever its type.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    public static boolean isConnectedToWifi(Context context) {
    	// True only when the active network is connected and of wifi type.
    	if(ZPDeviceInfo.getNetworkClass(context).equals(WIFI)) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    public static boolean isConnectedToDeviceNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks at the mobile network directly, so it can be connected even when another network
        // is the active one.
        NetworkInfo networkInfo =  connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }
    
    public static boolean isWifiEnabled(Context context) {
    	
    	WifiManager wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
        
    }
    
    public static String getNetworkConnectionType(Context context) {
    	
        String networkConnectionType = "";

        // Cellular is checked first, so a device reporting both gives "cellular"; neither gives an
        // empty string.
        if (ZPDeviceInfo.isConnectedToDeviceNetwork(context)) {
            networkConnectionType = "cellular";
        } else if (ZPDeviceInfo.isConnectedToWifi(context)) {
            networkConnectionType = "wifi";
        }

        return networkConnectionType;
    }
    
    public static boolean isLocationServicesEnabled(Context context) {
    	
    	LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	boolean gps_enabled = false;
    	boolean network_enabled = false;
    	// If the GPS lookup throws, both flags stay false; if only the network lookup throws, the
    	// GPS result is kept.
    	try {
    		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	} catch(IllegalArgumentException ex) {
    		ex.printStackTrace();
    		network_enabled = false;
    	}
    	// Location counts as enabled when either the GPS or the network provider is on.
    	if(!gps_enabled && !network_enabled) {
   		
    		return false;
    	}
    	
    	return true;
    }
	
}
