/*
 * Drives a resizable home-screen widget with two switches, one for the data scheduler and one for
 * mobile data, plus an area that opens the settings screen. onUpdate stores the manager and widget
 * ids in static fields. For each id it picks a layout from the width, and bindWidget does a full
 * update with click intents, background and both indicators, registering a connectivity receiver
 * once. Clicks come back as broadcasts to onReceive, which flips the stored scheduler flag or the
 * data state. It then changes only the matching indicator through partial updates. Static fields
 * carry state across the new instance each broadcast creates.
 */
package com.talvevia.aeroconn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.talvevia.aeroconn.ui.SettingsActivity;

import java.lang.reflect.Method;

public class SchedulerWidgetProvider extends AppWidgetProvider {

	private SharedPreferences prefs;
	/**
	 * Stays null until onUpdate has run in this process; the click handlers and the connectivity
	 * receiver redraw these ids.
	 */
	private static int[] widgetIds;
	/**
	 * Used by bindWidget for the full update. onUpdate always sets it; onAppWidgetOptionsChanged
	 * sets it only while it is still null.
	 */
	private static AppWidgetManager appWidgetManager;
	/**
	 * Alpha value for the background, read from prefWBkg before each bindWidget call; if left at
	 * 0, the background would be fully transparent.
	 */
	private int widgetBackground;
	private static boolean schedOn;
	/**
	 * Last known mobile data state. bindWidget and the connectivity receiver read it from the
	 * system, and the data click flips it.
	 */
	private static boolean dataOn;
	/**
	 * The connectivity receiver registered on the application context, one for all instances.
	 */
	private static BroadcastReceiver registeredReceiver;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {

		Context c = context;

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Both actions redraw the scheduler indicator; only the click action also flips the stored
		// prefSched value.
		if (intent.getAction().equals("com.talvevia.aeroconn.CLICK_SCHED_SWITCH")
				|| intent
						.getAction()
						.equals("com.talvevia.aeroconn.SCHED_SWITCH")) {
			prefs = context.getSharedPreferences("com.talvevia.aeroconn",
					Context.MODE_PRIVATE);
			schedOn = prefs.getBoolean("prefSched", false);

			if (intent.getAction().equals("com.talvevia.aeroconn.CLICK_SCHED_SWITCH")) {
				// Inverts the stored flag and writes it back. It also copies the flag into
				// AeroService.schedulerOn, which the screen receiver checks.
				schedOn = prefs.getBoolean("prefSched", false) ? false
						: true;
				AeroService.schedulerOn = schedOn;
				Editor spe = prefs.edit();
				spe.putBoolean("prefSched", schedOn);
				spe.commit();
			}
			// Scheduling uses the first non-null of the service context, AeroService.appContext
			// and the receiver's context.
			if (AeroService.schedulerOn) {
				if (AeroService.serviceContext != null) {
					SchedulerHelper.schedule(AeroService.serviceContext);
				} else if (AeroService.appContext != null) {
					SchedulerHelper.schedule(AeroService.appContext);
				} else if (c != null) {
					SchedulerHelper.schedule(c);
				}
			}

			if (widgetIds != null) {
				for (int appWidgetId : widgetIds) {

					int widgetWidth = 1;
					// Size options exist only above API 15; older devices get the one-cell layout.
					if (android.os.Build.VERSION.SDK_INT > 15) {
						Bundle wopts = appWidgetManager
								.getAppWidgetOptions(appWidgetId);
						// The widget's current minimum width selects the layout through
						// widthToCells.
						int mw = wopts.getInt("appWidgetMinWidth");
						widgetWidth = widthToCells(mw);
					}

					// A partial update changes only the indicator and keeps what bindWidget set:
					// the click intents, the background and the data indicator.
					RemoteViews views = chooseLayout(context, widgetWidth);
					updateSchedIndicator(views, schedOn);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
				}
			} else {
				// With no ids from onUpdate in this process, every instance of this provider gets the
				// indicator set on the one-cell layout.
				ComponentName thisWidget = new ComponentName(context,
						SchedulerWidgetProvider.class);
				RemoteViews views = chooseLayout(context, 1);
				updateSchedIndicator(views, schedOn);
				appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
			}

		}// END SCHED TOGGLE

		if (intent.getAction().equals("com.talvevia.aeroconn.CLICK_DATA_SWITCH")) {
			prefs = context.getSharedPreferences("com.talvevia.aeroconn",
					Context.MODE_PRIVATE);
			// Flips the cached value rather than reading the system state, so it depends on
			// bindWidget or the connectivity receiver having set it first.
			dataOn = dataOn ? false : true;
			AeroService.toggleMobileData(context, dataOn);

			if (widgetIds != null) {
				for (int appWidgetId : widgetIds) {
					int widgetWidth = 1;
					if (android.os.Build.VERSION.SDK_INT > 15) {
						Bundle wopts = appWidgetManager
								.getAppWidgetOptions(appWidgetId);
						int mw = wopts.getInt("appWidgetMinWidth");
						widgetWidth = widthToCells(mw);
					}
					RemoteViews views = chooseLayout(context, widgetWidth);
					updateDataIndicator(views, dataOn);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

				}

			} else {
				// Without stored ids, every instance gets the data indicator on the two-cell
				// layout.
				RemoteViews views = chooseLayout(context, 2);
				updateDataIndicator(views, dataOn);

				ComponentName thisWidget = new ComponentName(context,
						SchedulerWidgetProvider.class);
				appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);

			}

		}// END DATA TOGGLE

		// Lets the base class dispatch the standard widget events, so onUpdate and the other
		// callbacks still run for system broadcasts.
		super.onReceive(context, intent);
	}

	/**
	 * Shows one of the on and off images and sets the indicator background; bindWidget sets the
	 * same visuals during full updates.
	 */
	public void updateSchedIndicator(RemoteViews views, boolean schedOn) {

		if (schedOn) {
			views.setViewVisibility(R.id.imgOn, View.VISIBLE);
			views.setViewVisibility(R.id.imgOff, View.INVISIBLE);
			views.setInt(R.id.indicator, "setBackgroundResource",
					R.drawable.bkg_gain);
		} else {
			views.setViewVisibility(R.id.imgOn, View.INVISIBLE);
			views.setViewVisibility(R.id.imgOff, View.VISIBLE);
			views.setInt(R.id.indicator, "setBackgroundResource",
					R.drawable.bkg_gain_off);
		}

	}

	/**
	 * Data counterpart of updateSchedIndicator, working on imgDataOn, imgDataOff and
	 * indicatorData.
	 */
	private void updateDataIndicator(RemoteViews views, boolean dataOn) {
		if (dataOn) {
			views.setViewVisibility(R.id.imgDataOn, View.VISIBLE);
			views.setViewVisibility(R.id.imgDataOff, View.INVISIBLE);
			views.setInt(R.id.indicatorData, "setBackgroundResource",
					R.drawable.bkg_gain);
		} else {
			views.setViewVisibility(R.id.imgDataOn, View.INVISIBLE);
			views.setViewVisibility(R.id.imgDataOff, View.VISIBLE);
			views.setInt(R.id.indicatorData, "setBackgroundResource",
					R.drawable.bkg_gain_off);
		}
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] widgetsIds) {

		// Stored statically so later click broadcasts and the connectivity receiver, each in
		// another instance, can redraw these widgets.
		SchedulerWidgetProvider.appWidgetManager = appWidgetManager;
		SchedulerWidgetProvider.widgetIds = widgetsIds;
		prefs = context.getSharedPreferences("com.talvevia.aeroconn",
				Context.MODE_PRIVATE);
		// prefWBkg defaults to 75; both values must be loaded before bindWidget, which reads them.
		widgetBackground = prefs.getInt("prefWBkg", 75);
		schedOn = prefs.getBoolean("prefSched", false);
		for (int appWidgetId : widgetsIds) {
			int widgetWidth = 1;
			if (android.os.Build.VERSION.SDK_INT > 15) {
				Bundle wopts = appWidgetManager.getAppWidgetOptions(appWidgetId);
				int minWidth = wopts.getInt("appWidgetMinWidth");
				widgetWidth = widthToCells(minWidth);
			}
			RemoteViews views = chooseLayout(context, widgetWidth);
			bindWidget(context, views, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, widgetsIds);
	}

	@SuppressLint("NewApi")
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		int widgetWidth = 1;
		if (android.os.Build.VERSION.SDK_INT > 15) {
			// The new options carry the resized width, so the layout comes from them rather than
			// from the manager.
			int minWidth = newOptions.getInt("appWidgetMinWidth");
			newOptions.getInt("appWidgetMaxWidth");
			newOptions.getInt("appWidgetMinHeight");
			newOptions.getInt("appWidgetMaxHeight");
			widgetWidth = widthToCells(minWidth);
		}
		prefs = context.getSharedPreferences("com.talvevia.aeroconn",
				Context.MODE_PRIVATE);
		widgetBackground = prefs.getInt("prefWBkg", 75);
		schedOn = prefs.getBoolean("prefSched", false);

		// bindWidget updates through the static manager, so it is filled in here if no onUpdate
		// has run in this process.
		if (SchedulerWidgetProvider.appWidgetManager == null) {
			SchedulerWidgetProvider.appWidgetManager = appWidgetManager;
		}
		RemoteViews views = chooseLayout(context, widgetWidth);
		bindWidget(context, views, appWidgetId);
		if (android.os.Build.VERSION.SDK_INT > 15) {
			super.onAppWidgetOptionsChanged(context,
					SchedulerWidgetProvider.appWidgetManager, appWidgetId,
					newOptions);
		}
	}// END onAppWidgetOptionsChanged()

	@Override
	public void onDisabled(Context context) {
		// Runs when the last instance is removed. Any exception from unregistering is caught and
		// printed so super still runs; on success the field is cleared, so a later bind registers
		// again.
		try {
			context.getApplicationContext().unregisterReceiver(
					registeredReceiver);
			registeredReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDisabled(context);
	}

	/**
	 * Maps widths of 1 to 4 cells to their layouts. Wider widgets take the 4-cell layout.
	 */
	private RemoteViews chooseLayout(Context context, int widgetWidth) {
		RemoteViews views = null;
		switch (widgetWidth) {
		case 1:
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_scheduler_1);
			break;
		case 2:
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_scheduler_2);
			break;
		case 3:
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_scheduler_3);
			break;
		case 4:
		default:
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_scheduler_4);
			break;
		}
		return views;
	}

	public void bindWidget(Context context, RemoteViews views, int appWidgetId) {

		Context applicationContext = context.getApplicationContext();
		// Registered on the application context so it outlives this broadcast. Each broadcast gets
		// a new provider instance, so only the first bind registers its receiver; onDisabled
		// unregisters it.
		if (registeredReceiver == null) {
			registeredReceiver = connectivityReceiver;
			applicationContext.registerReceiver(connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		// The click intents use request code 0 and flags 0; the two broadcasts differ by action,
		// so they remain separate pending intents.
		Intent intentSched = new Intent(context, SchedulerWidgetProvider.class);
		intentSched.setAction("com.talvevia.aeroconn.CLICK_SCHED_SWITCH");
		views.setOnClickPendingIntent(R.id.llSched,
				PendingIntent.getBroadcast(context, 0, intentSched, 0));

		Intent openActivity = new Intent(context, SettingsActivity.class);
		openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.llText, PendingIntent.getActivity(
				context, 0, openActivity, 0));

		Intent intentData = new Intent(context, SchedulerWidgetProvider.class);
		intentData.setAction("com.talvevia.aeroconn.CLICK_DATA_SWITCH");
		views.setOnClickPendingIntent(R.id.llData,
				PendingIntent.getBroadcast(context, 0, intentData, 0));

		// Puts the preference in the alpha byte over a gray of 0x444444: the default 75 (0x4B)
		// gives 0x4B444444.
		int wbkg = widgetBackground * 0x1000000 + 0x444444;
		views.setInt(R.id.ll1, "setBackgroundColor", wbkg);

		// Same visuals as updateSchedIndicator, from the schedOn value loaded before this call.
		if (schedOn) {
			views.setViewVisibility(R.id.imgOn, View.VISIBLE);
			views.setViewVisibility(R.id.imgOff, View.INVISIBLE);
			views.setInt(R.id.indicator, "setBackgroundResource",
					R.drawable.bkg_gain);
		} else {
			views.setViewVisibility(R.id.imgOn, View.INVISIBLE);
			views.setViewVisibility(R.id.imgOff, View.VISIBLE);
			views.setInt(R.id.indicator, "setBackgroundResource",
					R.drawable.bkg_gain_off);
		}

		// Reads the live system setting; this also resets the cached dataOn that the data click
		// later flips.
		dataOn = isMobileDataEnabled(context);
		if (dataOn) {
			views.setViewVisibility(R.id.imgDataOn, View.VISIBLE);
			views.setViewVisibility(R.id.imgDataOff, View.INVISIBLE);
			views.setInt(R.id.indicatorData, "setBackgroundResource",
					R.drawable.bkg_gain);
		} else {
			views.setViewVisibility(R.id.imgDataOn, View.INVISIBLE);
			views.setViewVisibility(R.id.imgDataOff, View.VISIBLE);
			views.setInt(R.id.indicatorData, "setBackgroundResource",
					R.drawable.bkg_gain_off);
		}

		// Full update through the static manager, replacing this widget's views.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Turns a minimum width in dp into a cell count n with 70n − 30 < mw ≤ 70n + 40, and at least
	 * 1: 110 gives 1, 111 and 180 give 2, 250 gives 3.
	 */
	private static int widthToCells(int mw) {
		int cell = 2;
		while ((cell * 70 - 30) < mw) {
			++cell;
		}
		return --cell;
	}

	/**
	 * Only the instance whose receiver was registered gets changes. It does nothing until onUpdate
	 * has stored ids.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Rereads the system setting on each connectivity change, so the cached dataOn follows
			// changes made outside the widget.
			dataOn = isMobileDataEnabled(context);
			if (widgetIds != null) {

				for (int appWidgetId : widgetIds) {
					int widgetWidth = 1;
					if (android.os.Build.VERSION.SDK_INT > 15) {
						Bundle wopts = appWidgetManager
								.getAppWidgetOptions(appWidgetId);
						int minWidth = wopts.getInt("appWidgetMinWidth");
						widgetWidth = widthToCells(minWidth);
					}
					RemoteViews views = chooseLayout(context, widgetWidth);
					updateDataIndicator(views, dataOn);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
				}
			}
		}
	};

	/**
	 * Calls the connectivity manager's hidden getMobileDataEnabled by reflection on its runtime
	 * class; any exception, such as the method being absent, gives false.
	 */
	private boolean isMobileDataEnabled(Context context) {
		ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean mobileDataEnabled = false; // Assume disabled

		try {
			Class conmanClass = Class.forName(conman.getClass().getName());

			Method getMobileDataEnabledMethod = conmanClass
					.getDeclaredMethod("getMobileDataEnabled");

			getMobileDataEnabledMethod.setAccessible(true);
			mobileDataEnabled = (Boolean) getMobileDataEnabledMethod
					.invoke(conman);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mobileDataEnabled;
	}

}
