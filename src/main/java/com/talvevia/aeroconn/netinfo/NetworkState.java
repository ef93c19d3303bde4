package com.talvevia.aeroconn.netinfo;

/*
 * Container for the current connection state
 */
public class NetworkState {
	public NetworkState() {
		label = "";
		typeName = "";
		networkName = "";
		// -113 dBm is the default. read() replaces it only for WiFi, so mobile and offline states
		// keep it.
		rssi = -113;
	}

	public String	label;			// descriptive label
	public String	typeName;		// type of the active network (subtype for mobile networks)
	public String	networkName;	// SSID if WiFi, network operator name otherwise
	public int		rssi;			// negative RSSI in dBm
	public int		signalLevel;
	public int		type;			// connection type (enums in android.net.ConnectivityManager)
}
