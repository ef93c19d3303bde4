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
        AeroService.logInterval = sharedPrefs.getInt("prefCounterType", 0);
        AeroService.notifyCaptcha = sharedPrefs.getBoolean("prefNotify", true);

        AeroService.notifySound = sharedPrefs.getBoolean("prefNotifySound", true);
        AeroService.notifyVibrate = sharedPrefs.getBoolean("prefNotifyVibrate", true);

        AeroService.ringtoneUri = sharedPrefs.getString("prefRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        // An empty stored string becomes null. The notification default is used only when the key
        // is missing.
        if (AeroService.ringtoneUri.length() < 1) AeroService.ringtoneUri = null;

        // warning preferences
        AeroService.debug = sharedPrefs.getBoolean("prefWarning", false);
        
        AeroService.signalCeiling = sharedPrefs.getInt("prefWarnTime", 55);

        AeroService.forceReload = sharedPrefs.getBoolean("prefWarnVibrate", true);
        AeroService.lastSignal = sharedPrefs.getString("prefWarnRing", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        // Same rule as the ringtone above: an empty string becomes null.
        if (AeroService.lastSignal.length() < 1) AeroService.lastSignal = null;

        // reconnect preferences
        AeroService.autoReconnect = sharedPrefs.getBoolean("prefRestart", true);
        AeroService.checkTraffic = sharedPrefs.getBoolean("prefRestartR", false);
        AeroService.paused = sharedPrefs.getBoolean("prefRRouter", false);
        AeroService.pageState = sharedPrefs.getInt("prefRouterType", 0);
        
        // scheduling preferences
        AeroService.autoStart = sharedPrefs.getBoolean("prefSched", false);
        AeroService.statusTimeout = sharedPrefs.getInt("prefSchedTime1", 30);
        AeroService.maxRetries = sharedPrefs.getInt("prefSchedTime2", 5);
        AeroService.notifyEnabled = sharedPrefs.getBoolean("prefSchedToast", true);
	}	
}
