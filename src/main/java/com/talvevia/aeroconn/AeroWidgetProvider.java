/*
 * Keeps the network status widget in step with the current connection and the background service.
 * Every broadcast it gets redraws all instances with the connection's type and network name, sets
 * a tap to open the info screen, and shows or hides the captcha row from a static flag that two
 * custom actions set and clear. Update and delete events hand the affected widget ids to the
 * service, directly when it is running and through a start intent otherwise.
 */
package com.talvevia.aeroconn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.talvevia.aeroconn.netinfo.NetworkInfoReader;
import com.talvevia.aeroconn.netinfo.NetworkState;
import com.talvevia.aeroconn.ui.InfoActivity;

public class AeroWidgetProvider extends AppWidgetProvider {
	private NetworkState statusInfo;
	/**
	 * Static so the value lasts between broadcasts, since each broadcast gets a new provider
	 * instance; only the two captcha actions change it.
	 */
	private static boolean captchaShown = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.talvevia.aeroconn.AERO_CAPTCHA")) {
			captchaShown = true;
		}
		if (intent.getAction().equals("com.talvevia.aeroconn.AERO_CAPTCHA_NOT")) {
			captchaShown = false;
		}
		// Read again on each broadcast, so the redraw below shows the connection at that moment.
		statusInfo = NetworkInfoReader.read(context);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_aero);
		ComponentName thisWidget = new ComponentName(context,
				AeroWidgetProvider.class);
		Intent openActivity = new Intent(context, InfoActivity.class);
		openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.ll1, PendingIntent.getActivity(
				context, 0, openActivity, 0));
		views.setTextViewText(R.id.textView1, statusInfo.typeName);
		views.setTextViewText(R.id.textView2, statusInfo.networkName);
		if (captchaShown) {
			views.setViewVisibility(R.id.llCaptcha, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.llCaptcha, View.GONE);
		}

		widgetManager.updateAppWidget(thisWidget, views);
		// Called after the redraw, so the base class still dispatches update, delete and disable
		// events to the methods below.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// A running service takes the ids directly; otherwise they go as extras in the start
		// intent, with isWidget marking the source.
		if (AeroService.running) {
			AeroService.setWidgetIds(appWidgetIds);
			AeroService.setFromWidget(true);
			AeroService.updateWidgets();
		} else {
			Intent intent = new Intent(context.getApplicationContext(),
					AeroService.class);
			intent.putExtra("isWidget", true);
			intent.putExtra("widgetIds", appWidgetIds);
			context.startService(intent);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		AeroService.setFromWidget(false);
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Same hand-off as onUpdate, but with the ids of the widgets being removed.
		if (AeroService.running) {
			AeroService.setWidgetIds(appWidgetIds);
			AeroService.setFromWidget(true);
			AeroService.updateWidgets();
		} else {
			Intent intent = new Intent(context.getApplicationContext(),
					AeroService.class);
			intent.putExtra("isWidget", true);
			intent.putExtra("widgetIds", appWidgetIds);
			context.startService(intent);
		}
		super.onDeleted(context, appWidgetIds);
	}

}
