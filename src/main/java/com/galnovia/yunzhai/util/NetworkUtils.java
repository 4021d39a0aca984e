/*
 * Reads device and network facts from Android system services and Java's network interfaces: Wi-Fi
 * and general connection state, the first IPv4 address as an int, the Wi-Fi MAC as bytes or a
 * dashed string, a digest of the device id, and the app version packed into a long. Nothing is
 * cached, so each call queries afresh; the IP and version fall back to 0 and the MAC bytes to six
 * zero bytes when they cannot be read.
 */
package com.galnovia.yunzhai.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
	public static boolean isConnectedToWifi( Context context ) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about the Wi-Fi network only, whether or not it is the active one.
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static int getLocalIpAddress() {
	    try {
	        // The first non-loopback IPv4 address found, in the order the interfaces are listed,
	        // is the one returned.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address) {
	                	byte[] byteip = inetAddress.getAddress();
	                	int intIP = 0;
	                    intIP |= ( byteip[0]&0xff);
	                    intIP |= ( (byteip[1]<<8)&0xff00);
	                    intIP |= ( (byteip[2]<<16)&0xff0000);
	                    intIP |= ( (byteip[3]<<24)&0xff000000);
	                    return intIP;
	                }
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    }
		return 0;
	}
	
	public static byte[] getLocalMacAddress(Context context){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String strMac = info.getMacAddress();
		byte[] byteMac = null;
		if (strMac == null)
			byteMac = new byte[6];
		else{
			try{
				// Each colon-separated part is read as hex and byteValue keeps its low 8 bits, so
				// "aa" becomes -86; the array holds one byte per part.
				String[] temp = strMac.split(":");
				byteMac = new byte[temp.length];
				int i=0;
				for(String tem : temp)
					byteMac[i++] = Integer.decode("0x" + tem).byteValue();
			}
			catch(Exception e) {
				byteMac = new byte[6];
				e.printStackTrace();
			}
		}
		return byteMac;
	}
	
	public static String getLocalMacString(Context context){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String strMac = info.getMacAddress();
		String strRet;
		if (strMac == null)
			strRet = null;
		else{
			// "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff".
			strRet = strMac.replace(":", "-");
			L.d(NetworkUtils.class, "YunZhai MAC: " + strRet);
		}
		return strRet;
	}
	
	public static byte[] getIMEI(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		L.d(NetworkUtils.class, "YunZhai IMEI: " + deviceId);
		// The result is what MD5Digester.getMD5Str gives for the device id, not the id itself.
		return MD5Digester.getMD5Str(deviceId);
	}
	
	public static long getYunzhaiVersion(Context context){
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo( context.getPackageName(), 0 );
		} catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
			return 0;
		}
		L.d(NetworkUtils.class, "YunZhai Version: " + pi.versionName);
		// pack the four dotted version parts into one long, 16 bits each; a missing part is 0
		String split[] = ( pi.versionName + ".0.0.0" ).split("\\.");
		long version = Long.valueOf(split[3]);
		version |= Long.valueOf( split[2] ) <<16;
		version |= Long.valueOf( split[1] ) <<32;
		version |= Long.valueOf( split[0] ) <<48;
		return version;
	}
}
