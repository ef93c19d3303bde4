/*
 * Returns the installed app's version name from the package manager, falling back to "0.0.0" when
 * the package lookup fails.
 */
package com.talvevia.aeroconn.netinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppVersion {

	// returns application version info
	public static String getVersion(Context c) {
		
		PackageInfo pi;
		PackageManager pm;
		String pkgn = "";
		// Default kept when the lookup throws.
		String ver = "0.0.0";
		
		try {
            pkgn = c.getApplicationContext().getPackageName();
            pm = c.getPackageManager();
            pi = pm.getPackageInfo(pkgn, 0);
            ver = pi.versionName; 

        } catch (PackageManager.NameNotFoundException e) {
        	Log.e("AeroConst", "getVersion: exception");
            e.printStackTrace();            
        }
		
		return ver;
	}
}
