/*
 * Keeps one screen receiver registered for the whole process: the static fields hold the receiver
 * and the context that registered it, so each schedule call can remove the old one before adding a
 * new one.
 */
package com.talvevia.aeroconn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers ScreenReceiver for screen on and off, which only a receiver registered at run time
 * gets. Repeated calls keep one receiver; ScreenReceiver unregisters itself once the schedule is
 * off, and the next call registers it again.
 */
public class SchedulerHelper {

	private static ScreenReceiver screenReceiver;
	private static Context receiverContext;

	public static void schedule(Context context) {
		if (screenReceiver != null) {
			try {
				receiverContext.unregisterReceiver(screenReceiver);
			} catch (IllegalArgumentException e) {
				// already unregistered by ScreenReceiver itself
			}
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		screenReceiver = new ScreenReceiver();
		// Kept because unregistering must go through this same context.
		receiverContext = context;
		context.registerReceiver(screenReceiver, filter);
	}
}
