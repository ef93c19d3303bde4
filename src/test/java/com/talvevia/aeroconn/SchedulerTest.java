/*
 * Exercises the scheduler: the widget that switches the schedule and mobile data and picks a
 * layout by width, and the screen-off and alarm cycle that turns data off and on until the screen
 * comes on. Widgets go through the AppHost.Widgets shadow and alarms through the alarm manager
 * shadow, and now is the time each alarm delay is measured from.
 */
package com.talvevia.aeroconn;

import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.*;
import android.telephony.*;
import android.view.*;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.SettingsActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Widgets.class)
public class SchedulerTest {

	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	private final AppHost.Widgets widgets = widgets();
	private long now;

	@Before
	public void freshProcess() {
		AeroService.running = false;
		AeroService.appContext = null;
		AeroService.serviceContext = null;
		ReflectionHelpers.setStaticField(SchedulerWidgetProvider.class, "registeredReceiver", null);
		now = System.currentTimeMillis();
	}

	static int screenReceivers() {
		// Counts receivers whose filter matches SCREEN_OFF.
		return shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size();
	}

	/** The connectivity receivers that the scheduler widget registered. */
	static long widgetReceivers() {
		return shadowOf(app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
				.filter(r -> r.getClass().getEnclosingClass() == SchedulerWidgetProvider.class).count();
	}

	/** A tap on the widget as the launcher shows it. */
	void tap(int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	int resize(int id, int minWidth) {
		Bundle options = new Bundle();
		options.putInt("appWidgetMinWidth", minWidth);
		// Changing the options makes the provider pick its layout again; the stored views show
		// which one.
		AppWidgetManager.getInstance(app()).updateAppWidgetOptions(id, options);
		return widgets.views(id).getLayoutId();
	}

	boolean shown(int id, int view) {
		return widgets.getViewFor(id).findViewById(view).getVisibility() == View.VISIBLE;
	}

	/** The one pending alarm, for receiver in minutes. */
	ScheduledAlarm next(Class<?> receiver, int minutes) {
		// Exactly one alarm may be pending, and its target component names the receiver.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The delay must lie within 10 seconds over the expected minutes: for 20 minutes the
		// trigger falls in [now + 1200000, now + 1210000).
		long late = alarm.getTriggerAtMs() - now - minutes * 60000L;
		assertTrue(late >= 0 && late < 10000);
		return alarm;
	}

	void fire(ScheduledAlarm alarm) {
		// now moves to the firing time so the next alarm's delay is measured from here.
		now = System.currentTimeMillis();
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widgetSwitchesScheduleAndDataFollowsConnectivityAndOpensSettings() throws Exception {
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Maps the default data subscription to this same TelephonyManager so data-enabled reads
		// and writes by subscription land on one shadow.
		shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
		shadowOf(phone).setDataEnabled(true);
		// The launcher rebuilds the widget from the views it keeps for it, as after a restart.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(SchedulerWidgetProvider.class, R.layout.widget_scheduler_1);
		// A width of 250 picks layout 3.
		assertEquals(R.layout.widget_scheduler_3, resize(id, 250));
		assertTrue(shown(id, R.id.imgOff));
		assertTrue(shown(id, R.id.imgDataOn));

		tap(id, R.id.llSched);
		assertTrue(prefs().getBoolean("prefSched", false));
		assertTrue(shown(id, R.id.imgOn));
		// Switching the schedule on registers one screen receiver.
		assertEquals(1, screenReceivers());

		// The data switch turns data off without touching the schedule icon.
		tap(id, R.id.llData);
		assertEquals("disabled", svcState());
		assertTrue(shown(id, R.id.imgDataOff));
		assertTrue(shown(id, R.id.imgOn));
		tap(id, R.id.llSched);
		assertFalse(prefs().getBoolean("prefSched", true));
		assertEquals(0x4B444444, ((ColorDrawable) widgets.getViewFor(id).findViewById(R.id.ll1).getBackground()).getColor());
		// A bare connectivity broadcast makes the widget read the phone's data setting again:
		// still enabled here, then disabled.
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(shown(id, R.id.imgDataOn));
		shadowOf(phone).setDataEnabled(false);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(shown(id, R.id.imgDataOff));
		// The layout chosen by width survives these updates.
		assertEquals(R.layout.widget_scheduler_3, widgets.views(id).getLayoutId());

		widgets.getViewFor(id).findViewById(R.id.llText).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void layoutFollowsWidthInCellsAndBindsKeepOneConnectivityReceiver() {
		int id = widgets.createWidget(SchedulerWidgetProvider.class, R.layout.widget_scheduler_1);
		// Width steps: 110 keeps layout 1, 111 gives 2, and 320 and 400 give 4.
		assertEquals(R.layout.widget_scheduler_1, resize(id, 110));
		assertEquals(R.layout.widget_scheduler_2, resize(id, 111));
		assertEquals(R.layout.widget_scheduler_4, resize(id, 320));
		assertEquals(R.layout.widget_scheduler_4, resize(id, 400));
		// An update broadcast binds the connectivity receiver; the disabled broadcast removes it.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app(), SchedulerWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		assertEquals(1, widgetReceivers());
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null, app(), SchedulerWidgetProvider.class));
		assertEquals(0, widgetReceivers());
	}

	@Test
	public void screenOffAndAlarmsCycleDataUntilScreenOn() throws Exception {
		// Schedule on, with prefSchedTime1 of 20 minutes until data comes back and prefSchedTime2
		// of 7 minutes until it goes off again.
		prefs().edit().putBoolean("prefSched", true).putInt("prefSchedTime1", 20).putInt("prefSchedTime2", 7).commit();
		Robolectric.buildService(AeroService.class).create().startCommand(0, 1);
		// Screen off turns data off and leaves one alarm to turn it on.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("disabled", svcState());
		fire(next(AlarmOnReceiver.class, 20));
		assertEquals("enabled", svcState());
		fire(next(AlarmOffReceiver.class, 7));
		assertEquals("disabled", svcState());
		next(AlarmOnReceiver.class, 20);
		// Screen on cancels the pending alarm, turns data on and shows a toast.
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("enabled", svcState());
		// In the toast's view, the first child is a box whose second child holds the text.
		ViewGroup box = (ViewGroup) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals(app().getString(R.string.info_scheduler), ((TextView) box.getChildAt(1)).getText().toString());
	}

	@Test
	public void offAlarmRestartsAppAndScheduleKeepsOneReceiverThatLeavesWithScheduleOff() {
		prefs().edit().putBoolean("prefSched", true).putInt("prefSchedTime1", 20).commit();
		// The off alarm arriving with no service running schedules the next on alarm and asks for
		// the service.
		broadcast(new Intent(app(), AlarmOffReceiver.class));
		next(AlarmOnReceiver.class, 20);
		assertNotNull(shadowOf(app()).peekNextStartedService());
		startServices();
		// A direct call on top of whatever the started service registered still leaves one
		// receiver.
		SchedulerHelper.schedule(app());
		assertEquals(1, screenReceivers());
		AeroService.schedulerOn = false;
		// With schedulerOn false, screen on makes the receiver unregister itself and cancels the
		// alarms.
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(0, screenReceivers());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		SchedulerHelper.schedule(app());
		assertEquals(1, screenReceivers());
	}
}
