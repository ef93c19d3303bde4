package com.talvevia.aeroconn.netinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.talvevia.aeroconn.R;

public class NetworkInfoReader {
	
	/**
	 * Reads current connection details and returns them in a NetworkState object
	 */
	public static NetworkState read(Context ctx) {
		NetworkState ns = new NetworkState();
		
		try {
			// get active network details
	        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni != null) {
	        	String subType = ni.getSubtypeName();
	        	ns.typeName = ni.getTypeName();
	        	ns.type = ni.getType();
	        	
	        	// build label
	        	ns.label = ctx.getString(R.string.netstate_label) +" "+ ns.typeName;
	        	if (subType.length() > 0) ns.label += " ("+ subType +")";
	        	
	        	// set shorter type, if subtype is available
	        	if (subType.length() > 0) ns.typeName = subType;

	        	// In case of WIFI, load SSID and signal level. In case of mobile, load service provider's name.
	        	if (ns.typeName.contains("WIFI")) {
	        		WifiManager wman = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	        		ns.networkName = wman.getConnectionInfo().getSSID();
	        		ns.rssi = wman.getConnectionInfo().getRssi();
		        	// With 7 levels the result is in the range 0..6.
		        	ns.signalLevel = WifiManager.calculateSignalLevel(ns.rssi, 7);
	        	} else { // everything else is assumed to be mobile
	        		TelephonyManager telm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	        		ns.networkName = telm.getNetworkOperatorName();
	        	}
	        } else {
	        	// no connection
	        	ns.label = ctx.getString(R.string.netstate_offline);
	        	ns.typeName = ctx.getString(R.string.netstate_none);
	        	ns.networkName = "";
	        }
	        
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ns;
	}
}
