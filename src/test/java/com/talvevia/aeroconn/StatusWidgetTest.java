/*
 * Checks the status widget and the boot and connectivity receiver against AeroService. Adding a
 * widget starts the service with the widget ids unless the service already runs. The widget shows
 * subtype, operator, dBm and a captcha row switched by broadcasts, and a tap opens InfoActivity.
 * The last test runs a boot and then connectivity changes against a local portal. It checks that
 * boot resets the start times, that a connection starts a page load at most once per 4 s, and that
 * a disconnect adds the session length to timesaved. freshProcess clears static service state
 * first.
 */
package com.talvevia.aeroconn;

import static android.net.ConnectivityManager.*;
import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Widgets.class)
public class StatusWidgetTest {

	private final SharedPreferences prefs = prefs();
	private final AppHost.Widgets widgets = widgets();

	@Before
	public void freshProcess() {
		AeroService.running = false;
		AeroService.appContext = null;
	}

	/**
	 * Returns the three widget texts and the captcha row's visibility, for example "EDGE Operator
	 * -75 8", where 8 is View.GONE.
	 */
	String status(int id) {
		View w = widgets.getViewFor(id);
		String s = "";
		for (int v : new int[] {R.id.textView1, R.id.textView2, R.id.textView3}) {
			s += ((TextView) w.findViewById(v)).getText() + " ";
		}
		return s + w.findViewById(R.id.llCaptcha).getVisibility();
	}

	int color(int id, int view) {
		return ((ColorDrawable) widgets.getViewFor(id).findViewById(view).getBackground()).getColor();
	}

	@Test
	public void addedWidgetStartsServiceAndShowsStatus() throws Exception {
		network(TYPE_MOBILE, "MOBILE", "EDGE", NetworkInfo.State.CONNECTED);
		// prefWBkg 200 gives the widget background alpha 0xC8 asserted below, and gain mode 0
		// draws the bars in blue.
		prefs.edit().putInt("prefWBkg", 200).putInt("prefWGain", 0).commit();
		int id = widgets.createWidget(AeroWidgetProvider.class, R.layout.widget_aero);
		Intent start = shadowOf(app()).peekNextStartedService();
		assertTrue(start.getBooleanExtra("isWidget", false));
		assertArrayEquals(new int[] {id}, start.getIntArrayExtra("widgetIds"));
		// The service start was only queued; this call runs it so it can draw the widget.
		startServices();
		gsmSignal(-75);
		assertEquals("EDGE Operator -75 " + View.GONE, status(id));
		assertEquals(0xC8444444, color(id, R.id.ll1));
		assertEquals(app().getColor(R.color.widget_gain_blue), color(id, R.id.gain4));
		// -75 dBm fills four bars, so bar 4 is blue and bar 5 grey.
		assertEquals(Color.GRAY, color(id, R.id.gain5));

		broadcast(new Intent("com.talvevia.aeroconn.AERO_CAPTCHA"));
		assertEquals("EDGE Operator -75 " + View.VISIBLE, status(id));
		broadcast(new Intent("com.talvevia.aeroconn.AERO_CAPTCHA_NOT"));
		assertEquals("EDGE Operator -75 " + View.GONE, status(id));
		widgets.getViewFor(id).findViewById(R.id.ll1).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetAddedWhileServiceRunsIsDrawnAtOnce() {
		mobile();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startServices();
		int id = widgets.createWidget(AeroWidgetProvider.class, R.layout.widget_aero);
		// No second start is queued because the service already runs, and the new widget gets grey
		// bars at once, before any signal reading.
		assertNull(shadowOf(app()).peekNextStartedService());
		assertEquals(Color.GRAY, color(id, R.id.gain1));
	}

	@Test
	public void bootResetsTimesAndConnectivityLoadsOncePer4sCountsSessionsAndRedrawsWidget() throws Exception {
		PortalServer portal = new PortalServer();
		portal.start();
		portal.setCaptchaDue(false);
		try {
			Intent connect = new Intent(CONNECTIVITY_ACTION).putExtra(EXTRA_NETWORK_INFO, mobile());
			// The boot must replace the start times of 5 with the current time; timesaved 60000 is
			// the base that the disconnect adds to.
			prefs.edit().putLong("timeStart", 5).putLong("timeBoot", 5).putLong("timesaved", 60000).commit();
			long t0 = System.currentTimeMillis();
			// The boot runs on a daemon thread joined for at most 5 s, so a hang fails the
			// assertion instead of blocking the run.
			Thread boot = new Thread(() -> new NetworkStateReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED)));
			boot.setDaemon(true);
			boot.start();
			boot.join(5000);
			assertFalse("boot hangs", boot.isAlive());
			assertEquals(AeroService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
			assertTrue(prefs.getLong("timeStart", 0) >= t0 && prefs.getLong("timeBoot", 0) >= t0);
			startServices();
			int id = widgets.createWidget(AeroWidgetProvider.class, R.layout.widget_aero);

			// loading is static and is cleared by hand before each connect, so only the broadcast
			// can set it.
			AeroService.loading = false;
			broadcast(connect);
			assertTrue(AeroService.loading);
			long session = prefs.getLong("timesession", 0);
			assertTrue(session >= t0);
			// No signal reading has been set, so the dBm reads -113.
			assertEquals("LTE Operator -113 " + View.GONE, status(id));
			waitFor(() -> AeroService.pageHtml.contains("NetInfo"));
			AeroService.loading = false;
			// A second connect within 4 s of the session start must not begin another load.
			broadcast(connect);
			assertFalse(AeroService.loading);

			// At least 20 ms pass before the disconnect, so timesaved must grow from 60000 to at
			// least 60020, and by no more than the time since the session began.
			Thread.sleep(20);
			broadcast(new Intent(CONNECTIVITY_ACTION).putExtra(EXTRA_NETWORK_INFO,
					network(TYPE_MOBILE, "MOBILE", "LTE", NetworkInfo.State.DISCONNECTED)));
			long saved = prefs.getLong("timesaved", 0);
			assertTrue(saved >= 60020 && saved <= 60000 + System.currentTimeMillis() - session);

			mobile();
			// Connects are repeated until one starts a load, and that load must come at least 4000
			// ms after the session began.
			waitFor(() -> {
				broadcast(connect);
				return AeroService.loading;
			});
			assertTrue(System.currentTimeMillis() - session >= 4000);
		} finally {
			portal.stop();
		}
	}
}
