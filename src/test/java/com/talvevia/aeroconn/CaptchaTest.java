package com.talvevia.aeroconn;

import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

	@Test
	public void captchaIsNotifiedShownAnsweredAndCleared() throws Exception {
		String ringtone = "content://media/internal/audio/media/7";
		prefs().edit().putBoolean("prefRestart", false).putString("prefRingtone", ringtone).commit();
		PortalServer portal = new PortalServer();
		portal.setCaptchaDue(false);
		portal.start();
		ActivityController<InfoActivity> controller = launch();
		InfoActivity activity = controller.get();
		waitFor(() -> webPage(activity).contains("NetInfo"));

		controller.pause();
		portal.setCaptchaDue(true);
		connectivity(mobile());
		waitFor(() -> AeroService.pageHtml.contains("Ile to"));
		Notification notification = notification(R.layout.activity_info);
		assertEquals(Uri.parse(ringtone), notification.sound);
		assertArrayEquals(new long[] {300, 300, 300}, notification.vibrate);
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals("com.talvevia.aeroconn.AERO_CAPTCHA", lastBroadcast());

		controller.resume();
		assertTrue(webPage(activity).contains("<form method=\"GET\""));
		String aero = activity.getString(R.string.url_aero);
		follow(activity, aero + "?answer=" + (captchaAnswer(webPage(activity)) + 1));
		waitFor(() -> !webPage(activity).isEmpty());
		follow(activity, aero + "?answer=" + captchaAnswer(webPage(activity)));
		waitFor(() -> !webPage(activity).isEmpty());
		assertTrue(webPage(activity).contains("ponownie po\u0142\u0105cz"));
		long answered = prefs().getLong("timeStart", 0);

		waitFor(() -> AeroService.pageUrl.equals(activity.getString(R.string.url_page_main)));
		assertTrue(prefs().getLong("timeStart", 0) > answered);
		assertEquals("com.talvevia.aeroconn.AERO_CAPTCHA_NOT", lastBroadcast());
		portal.stop();
	}

	private static String lastBroadcast() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}
}
