/*
 * Reacts to connectivity changes and boot by refreshing the network state kept in AeroService's
 * static fields and in the web view's status text. On a connected network it may start a main-page
 * load, at most once per four seconds, and it begins a new session. When the network is lost it
 * adds the elapsed session time to the saved total. During a reconnect it also switches mobile
 * data back on and marks a captcha check for the next connect. Each pass ends by redrawing the
 * status widget with type, name and signal strength.
 */
package com.talvevia.aeroconn;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.talvevia.aeroconn.netinfo.NetworkInfoReader;
import com.talvevia.aeroconn.netinfo.NetworkState;
import com.talvevia.aeroconn.ui.InfoActivity;
import com.talvevia.aeroconn.ui.WebFragment;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Static so it spans broadcasts; it is set before a main-page load and cleared by a timer four
	 * seconds later.
	 */
	private static boolean receiverBusy = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AeroService.running) {
			Intent serviceIntent = new Intent(context.getApplicationContext(),
					AeroService.class);
			context.startService(serviceIntent);
		}
		// Boot sets both stored start times to the current time.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			SharedPreferences sp = context.getSharedPreferences(
					"com.talvevia.aeroconn", Context.MODE_PRIVATE);
			Editor spe = sp.edit();
			spe.putLong("timeStart", System.currentTimeMillis());
			spe.putLong("timeBoot", System.currentTimeMillis());
			spe.commit();
		}
		NetworkState info = NetworkInfoReader.read(context);
		AeroService.netInfo = info;
		WebFragment.setInfoText(AeroService.netInfo.label+" "+ AeroService.netInfo.networkName);
		// Defaults to connected. Only a network info extra whose state is not CONNECTED clears it,
		// so a broadcast without that extra, such as boot, counts as connected.
		boolean isConnectedIntent = true;
		Bundle extras = intent.getExtras();

		if (extras != null) {
			NetworkInfo netInfo = (NetworkInfo) extras
					.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (netInfo != null) {
				if (netInfo.getState() != NetworkInfo.State.CONNECTED) {
					isConnectedIntent = false;
				}
			}
		}
		
		// Without a running service the receiver stops after publishing the info, so it skips
		// session accounting and the widget redraw.
		if (!AeroService.running) return;
		
		if (isNetworkAvailable(context) && isConnectedIntent) {
			SharedPreferences sp = context.getSharedPreferences(
					"com.talvevia.aeroconn", Context.MODE_PRIVATE);
			// A captcha check marked during a reconnect runs at the first connected broadcast and
			// is then cleared.
			if(AeroService.captchaPending){
				InfoActivity.loadAd();
				AeroService.captchaPending = false;
			}
			AeroService.setContext(context);
			if (!receiverBusy) {
				if (AeroService.notifyCaptcha) {
					receiverBusy = true;
					AeroService.loadMainPage("receiver.onReceive()");
					scheduleBusyReset();
				}
			}
			AeroService.sessionStart = System.currentTimeMillis();
			Editor spe = sp.edit();
			spe.putLong("timesession", AeroService.sessionStart);
			spe.commit();
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					"com.talvevia.aeroconn", Context.MODE_PRIVATE);
			// Adds the session just ended to the stored total: with 60,000 ms saved and a session
			// started 5,000 ms ago, timesaved becomes 65,000. sessionStart is reset so the next
			// loss does not count this span twice.
			AeroService.timeSaved = sp.getLong("timesaved", 0)
					+ (System.currentTimeMillis() - AeroService.sessionStart);
			AeroService.sessionStart = System.currentTimeMillis();
			Editor spe = sp.edit();
			spe.putLong("timesaved", AeroService.timeSaved);
			spe.commit();
			if (AeroService.reconnecting) {
				WebFragment.setInfoText(context.getString(R.string.netstate_connecting));
				AeroService.reconnecting = false;
				AeroService.captchaPending = true;
				if(AeroService.restarting){
					AeroService.resetStats();
				}
				AeroService.setMobileData(true);
			}
		}

		// Signal listening starts only for mobile connections.
		if(info.type==ConnectivityManager.TYPE_MOBILE)AeroService.listenSignal();

		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_aero);
		views.setTextViewText(R.id.textView1, info.typeName);
		views.setTextViewText(R.id.textView2, info.networkName);
		views.setTextViewText(R.id.textView3, "" + info.rssi);
		ComponentName thisWidget = new ComponentName(context, AeroWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}

	private void scheduleBusyReset() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				receiverBusy = false;
				// The timer runs this task once; cancelling it ends its thread.
				timer.cancel();
			}
		}, 4000);
	}

	/**
	 * True only when there is an active network that reports both available and connected; no
	 * active network gives false.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isAvailable()
				&& connectivityManager.getActiveNetworkInfo().isConnected();
	}

}
