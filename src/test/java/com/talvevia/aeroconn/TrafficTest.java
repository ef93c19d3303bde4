/*
 * Checks the traffic counters: the rows and speed chart on InfoActivity's traffic page, the two
 * ways of starting the counting period, and the speed notification with its icon. launch() zeroes
 * the counters, moves timeBoot back and starts the app. It then raises the counters so the first
 * sample after launch sees the given traffic. Base values are kept both in preferences and in
 * AeroService's static fields, so the tests read both, and the service is stopped after each test.
 */
package com.talvevia.aeroconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.InfoActivity;
import com.talvevia.aeroconn.ui.SettingsActivity;
import com.talvevia.aeroconn.ui.TrafficFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

	/**
	 * 3,900,000 ms is 65 minutes, which the elapsed rows show as 1:05:ss; twice that shows as
	 * 2:10:ss.
	 */
	private static final long MIN65 = 3900000;

	@After
	public void stop() {
		AppHost.stopService();
	}

	private static String row(Activity a, int row, int id) {
		return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
	}

	private static String time(long t) {
		return new SimpleDateFormat("dd/MM HH:mm").format(new Date(t));
	}

	private static ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Launches on a mobile network with the counting period started ago ms before, then adds traffic. */
	private static ActivityController<InfoActivity> launch(long ago, int rx, int tx, int mRx, int mTx) {
		AppHost.mobile();
		// The counters are zeroed before launch, so the values set after it count as new traffic.
		AppHost.traffic(0, 0, 0, 0);
		// Counting runs from timeBoot, so moving it back by ago ms makes the elapsed rows read
		// that span.
		AppHost.prefs().edit().putLong("timeBoot", System.currentTimeMillis() - ago).commit();
		ActivityController<InfoActivity> c = AppHost.launch();
		AppHost.traffic(rx, tx, mRx, mTx);
		return c;
	}

	@Test
	public void samplingFillsTrafficPageAndChartToggleSurvivesRecreation() throws Exception {
		ActivityController<InfoActivity> c = launch(MIN65, 2600000, 2999, 2500000, 999);
		InfoActivity a = c.get();
		// Byte counts are shown in whole units of 1000, cut down rather than rounded: 2,500,000 B
		// reads "2 MB", 2999 B reads "2 kB" and 999 B stays "999 B". row3 holds totals and row4
		// mobile traffic, with tvD2 for sent and tvValue2 for received.
		AppHost.waitFor(() -> "2 MB".equals(row(a, R.id.row4, R.id.tvValue2)));
		assertEquals("2 kB", row(a, R.id.row3, R.id.tvD2));
		assertEquals("2 MB", row(a, R.id.row3, R.id.tvValue2));
		assertEquals("999 B", row(a, R.id.row4, R.id.tvD2));
		// The received-speed series is read by reflection. It keeps 60 points, and the y of the
		// newest one is the speed shown in row5.
		Object[] points = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(TrafficFragment.class, "receivedSeries"), "points");
		assertEquals(60, points.length);
		double speed = ReflectionHelpers.getField(points[59], "y");
		assertTrue(speed > 500);
		assertEquals(String.valueOf(speed), row(a, R.id.row5, R.id.tvValue2));
		assertEquals(time(AppHost.prefs().getLong("timeBoot", 0)), row(a, R.id.row2, R.id.tvD2));
		assertTrue(row(a, R.id.row2, R.id.tvValue2).matches("1:05:\\d\\d"));
		// No signal reading has been set, so row6 shows -113.
		assertEquals("-113", row(a, R.id.row6, R.id.tvD2));

		// The hidden data block must stay hidden both across recreate() and across a saved-state
		// restore into a new activity.
		a.findViewById(R.id.tvHeadC).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.llData).getVisibility());
		c.recreate();
		assertEquals(View.GONE, c.get().findViewById(R.id.llData).getVisibility());
		Bundle state = new Bundle();
		c.pause().saveInstanceState(state).stop().destroy();
		InfoActivity restored = Robolectric.buildActivity(InfoActivity.class).setup(state).get();
		assertEquals(View.GONE, restored.findViewById(R.id.llData).getVisibility());
		restored.findViewById(R.id.tvHeadD).performClick();
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(a.getString(R.string.title_dialog_info), shadowOf(info).getTitle().toString());
	}

	@Test
	public void countFromNowIsStoredAndRestoredCountFromBootZeroes() throws Exception {
		ActivityController<InfoActivity> c = launch(2 * MIN65, 4000, 3000, 2000, 1000);
		long before = System.currentTimeMillis();
		// Count-from-now stores the current counters as bases and restarts the period at this
		// moment.
		shadowOf(c.get()).clickMenuItem(R.id.action_countnow);
		SharedPreferences p = AppHost.prefs();
		assertEquals("4000 3000 2000 1000", p.getLong("totalrx", 0) + " " + p.getLong("totaltx", 0) + " "
				+ p.getLong("mobilerx", 0) + " " + p.getLong("mobiletx", 0));
		assertTrue(p.getLong("timeStart", 0) >= before);
		assertEquals(time(p.getLong("timeStart", 0)), TrafficFragment.timeView.getText().toString());
		assertEquals("00:00", TrafficFragment.elapsedView.getText().toString());

		c.pause().stop().destroy();
		// After the relaunch, the bases come back from preferences: mobile rx 2100 − 2000 = 100 B
		// and mobile tx 3000 − 1000 = 2000 B, shown as "2 kB".
		AppHost.traffic(4000, 3000, 2100, 3000);
		InfoActivity a = AppHost.launch().get();
		assertEquals(2000, AeroService.baseMobileRx);
		assertEquals(1000, AeroService.baseMobileTx);
		AppHost.waitFor(() -> "2 kB".equals(row(a, R.id.row4, R.id.tvD2)));
		assertEquals("100 B", row(a, R.id.row4, R.id.tvValue2));
		// prefCounterType is not set in this test, so no speed notification is posted.
		assertNull(notes().getNotification(R.layout.fragment_traffic));

		// Count-from-boot zeroes every base, in preferences and in the service, and moves
		// timeStart back to timeBoot, 130 minutes ago.
		shadowOf(a).clickMenuItem(R.id.action_countboot);
		assertEquals(0, p.getLong("mobilerx", -1) + p.getLong("mobiletx", -1) + p.getLong("totalrx", -1) + p.getLong("totaltx", -1));
		assertEquals(0, AeroService.baseMobileRx + AeroService.baseTotalTx);
		assertEquals(p.getLong("timeBoot", 0), p.getLong("timeStart", 1));
		assertEquals(time(p.getLong("timeBoot", 0)), TrafficFragment.timeView.getText().toString());
		assertTrue(TrafficFragment.elapsedView.getText().toString().matches("2:10:\\d\\d"));
	}

	@Test
	public void counterTypeDownPostsSpeedNotificationAndNoneCancelsIt() throws Exception {
		AppHost.prefs().edit().putInt("prefCounterType", 1).commit();
		launch(MIN65, 0, 0, 10000000, 0);
		Notification[] n = new Notification[1];
		AppHost.waitFor(() -> (n[0] = notes().getNotification(R.layout.fragment_traffic)) != null);
		String text = n[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The text starts with "⇩ ", so the download speed begins at index 2 and ends where "kB/s"
		// begins.
		double down = Double.parseDouble(text.substring(2, text.indexOf("kB/s")));
		assertTrue(text, down > 1000 && text.contains(", ⇧ 0.0kB/s, ⌚ 1:05:"));
		assertEquals(R.drawable.icon_m0, n[0].getSmallIcon().getResId());
		// Above 1000 kB/s the icon is icon_m0, at level round(down) / 1000 in integer division;
		// for example, 10,400 kB/s gives level 10.
		assertEquals(Math.round(down) / 1000, n[0].iconLevel);

		// Choosing item 0 of the counter dialog in settings cancels the notification at once.
		Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.llCounter).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(notes().getNotification(R.layout.fragment_traffic));
	}

	@Test
	public void notificationIconFollowsTheChosenSpeed() {
		// Each case holds counter type, down and up speed in kB/s, the expected icon and the
		// expected level, where null skips the level check. Type 1 follows the down speed and type
		// 2 the up speed. 99.4 rounds to 99 on icon_k0, and 950 uses icon_k9. 999.5 rounds to 1000
		// and moves to icon_m0 at level 1. Type 3 uses small_icon.
		Object[][] cases = {{1, 99.4, 500.0, R.drawable.icon_k0, 99}, {2, 50.0, 950.0, R.drawable.icon_k9, 950},
				{1, 999.5, 0.0, R.drawable.icon_m0, 1}, {3, 2000.0, 2000.0, R.drawable.small_icon, null}};
		for (Object[] k : cases) {
			// 7,325,000 ms is 2 h 2 min 5 s, shown as 2:02:05 in the last case's text checked
			// below.
			TrafficNotifier.showTrafficNotification(AppHost.app(), (Integer) k[0], 7325000, (Double) k[1], (Double) k[2]);
			Notification n = notes().getNotification(R.layout.fragment_traffic);
			assertEquals(k[3], n.getSmallIcon().getResId());
			if (k[4] != null) {
				assertEquals(k[4], n.iconLevel);
			}
		}
		assertEquals("⇩ 2000.0kB/s, ⇧ 2000.0kB/s, ⌚ 2:02:05", notes().getNotification(R.layout.fragment_traffic)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
