/*
 * Reads each setting from SharedPreferences with its own default and copies it into a static field
 * of AeroService, covering monitoring, warning, reconnect and scheduling options.
 */
package com.talvevia.aeroconn.netinfo;

import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.talvevia.aeroconn.AeroService;

public class PrefsLoader {

	/**
	 * Loads all preferences from the sharedPrefs object and stores them to AeroService's variables.
	 */
	public static void loadPreferences(SharedPreferences sharedPrefs) {
		// monitoring preferences
        AeroService.counterType = sharedPrefs.getInt("prefCounterType", 0);
        // Missing keys get the default passed to each getter; a key stored with another type makes
        // the getter throw.
        AeroService.notifyCaptcha = sharedPrefs.getBoolean("prefNotify", true);

        AeroService.notifySound = sharedPrefs.getBoolean("prefNotifySound", true);
        AeroService.notifyVibrate = sharedPrefs.getBoolean("prefNotifyVibrate", true);

        // A missing ringtone key defaults to the system notification sound URI; an empty stored
        // string becomes null on the next line.
        AeroService.ringtoneUri = sharedPrefs.getString("prefRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        if (AeroService.ringtoneUri.length() < 1) AeroService.ringtoneUri = null;

        // warning preferences
        AeroService.warnEnabled = sharedPrefs.getBoolean("prefWarning", false);
        
        // Defaults to 55 minutes when unset.
        AeroService.warnMinutes = sharedPrefs.getInt("prefWarnTime", 55);

        AeroService.warnVibrate = sharedPrefs.getBoolean("prefWarnVibrate", true);
        // Same default and empty-to-null rule as the notification ringtone above.
        AeroService.warnRingtoneUri = sharedPrefs.getString("prefWarnRing", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        if (AeroService.warnRingtoneUri.length() < 1) AeroService.warnRingtoneUri = null;

        // reconnect preferences
        AeroService.autoReconnect = sharedPrefs.getBoolean("prefRestart", true);
        AeroService.checkTraffic = sharedPrefs.getBoolean("prefRestartR", false);
        AeroService.restartRouter = sharedPrefs.getBoolean("prefRRouter", false);
        AeroService.routerProtocol = sharedPrefs.getInt("prefRouterType", 0);
        
        // scheduling preferences
        AeroService.schedulerOn = sharedPrefs.getBoolean("prefSched", false);
        // Defaults are 30 minutes for schedOffMinutes and 5 for schedOnMinutes.
        AeroService.schedOffMinutes = sharedPrefs.getInt("prefSchedTime1", 30);
        AeroService.schedOnMinutes = sharedPrefs.getInt("prefSchedTime2", 5);
        AeroService.schedToast = sharedPrefs.getBoolean("prefSchedToast", true);
	}	
}
