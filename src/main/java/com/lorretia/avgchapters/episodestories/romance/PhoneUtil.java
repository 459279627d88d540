/*
 * Reports device and network facts as plain strings: a connection label, the carrier name, the
 * three-letter country and language codes of the default locale, and the first IP address a host
 * name resolves to. Each method is an independent static call with no shared state beyond the log
 * tag. GetNetStatusName reads the system service through the shared UnityPlayerActivity.self,
 * while the carrier lookup takes a Context from its caller. Host resolution does a blocking DNS
 * lookup and turns any failure into a null result.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.Locale;

//手机工具类
public abstract class PhoneUtil
{
	/**
	 * Log tag for the debug lines written while a host is resolved.
	 */
	static String TAG = "Romance";

    /**
     * Wi-Fi gives "WIFI". Mobile subtypes map to a generation label that keeps the numeric code,
     * so EDGE (code 2) gives "2G(2)" and UMTS (code 3) gives "3G(3)". LTE gives "4G" with no code.
     * No active, available and connected network gives "NO NETWORK".
     */
    public static String GetNetStatusName() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayerActivity.self.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // All three checks must pass, so a network that is available but still connecting is
        // reported as "NO NETWORK".
        if (info != null && info.isAvailable() && info.isConnected()) {
            // Every connected type other than Wi-Fi goes through the subtype switch, not only
            // mobile.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else {
                // The system's own subtype name is the result whenever the switch does not replace
                // it.
                String strSubTypeName = info.getSubtypeName();
                int subType = info.getSubtype();
                switch (subType) {
                    /**
                     * 2G
                     */
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        strSubTypeName = "2G(" + subType + ")";
                        break;
                    /**
                     * 3G
                     */
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        strSubTypeName = "3G(" + subType + ")";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        /**
                         * 4G
                         */
                        strSubTypeName = "4G";
                        break;
                    // Unlisted codes are matched by name, ignoring case, so "wcdma" becomes
                    // "3G(wcdma)". Any other name is returned unchanged.
                    default:
                        /**
                     * 按子类型名称识别3G
                     */
                        if (strSubTypeName.equalsIgnoreCase("TD-SCDMA") || strSubTypeName.equalsIgnoreCase("WCDMA") || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            strSubTypeName = "3G(" + strSubTypeName + ")";
                        }
                        break;
                }
                return strSubTypeName;
            }
        }
        return "NO NETWORK";
    }


	/**
	 * 获取当前网络运营商名称
	 * @param context
	 * @return
	 */
	public static String getNetworkOperatorName(Context context) {
		// Asks TelephonyManager for the name of the carrier the device is registered on.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

    /**
     * 获得国家的代号
     * @param context
     * @return
     */
    public static String getCountryCode(Context context)
    {
        // Uses the JVM default locale, not the Context. For example, Locale.US gives "USA" here
        // and "eng" from getLanguageCode.
        Locale l = Locale.getDefault();
        return l.getISO3Country();
    }

    /**
     * 获得语言的代号
     * @return
     */
    public static String getLanguageCode()
    {
        Locale l = Locale.getDefault();
        return l.getISO3Language();
    }
    
   /**
    * 根据给定的域名地址，解析出对应的IP地址
    * @param url 域名地址
    * @return ip地址
    */
   public static String parseHostGetIPAddress(final String url){
		// A null or empty input returns null without any lookup.
		if(url == null || url.equals(""))
			return null;
		
		Log.d(TAG, "准备解析url地址=" + url);
		String result = null;
		//前面的协议头要去掉
		String ipAddress = null;
		// Input that starts with neither scheme is used unchanged as the host name.
		String hostName = url;
		if(url.startsWith("https://")){//https协议
			hostName = url.substring(8);//去掉https://8个字符
			int index = hostName.indexOf("/");//URL可能存在目录,也要去掉
			if(index != -1)
				hostName = hostName.substring(0,index);
		}else if(url.startsWith("http://")){
			hostName = url.substring(7);//去掉http://7个字符
			int index = hostName.indexOf("/");//URL可能存在目录,也要去掉
			if(index != -1)
				hostName = hostName.substring(0,index);
		}
		Log.d(TAG, "准备解析域名=" + hostName);
		try{
			// Blocks while resolving. An unknown host or any other exception is printed and leaves
			// the result null.
			InetAddress[] addrs = InetAddress.getAllByName(hostName);
			if(addrs != null && addrs.length > 0){
				// Only the first resolved address is returned, in whatever order the resolver
				// gave.
				ipAddress = addrs[0].getHostAddress();
				Log.d(TAG, "解析出的IP=" + ipAddress);
				result = ipAddress;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
   }
   
}
