/*
 * With remote restart on, checks that a captcha page loaded while InfoActivity is paused is
 * reloaded as mobile traffic keeps flowing. After the main page loads, the portal asks for a
 * captcha, and a connectivity change loads it. The captcha is then cleared and the mobile rx count
 * raised in steps. About 9 s after the captcha appeared, the captcha URL and a notification must
 * still be present; after the next rise, the main page returns and the notification is gone.
 */
package com.talvevia.aeroconn;

import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TrafficCheckTest {

	@Test
	public void mobileTrafficWhileAwayReloadsCaptchaPage() throws Exception {
		prefs().edit().putBoolean("prefRestartR", true).commit();
		// The arguments are total rx and tx, then mobile rx and tx, in bytes.
		traffic(0, 0, 1000, 0);
		PortalServer portal = new PortalServer();
		portal.setCaptchaDue(false);
		portal.start();
		mobile();
		ActivityController<InfoActivity> controller = launch();
		waitFor(() -> webPage(controller.get()).contains("NetInfo"));
		controller.pause();
		portal.setCaptchaDue(true);
		connectivity(mobile());
		waitFor(() -> AeroService.pageHtml.contains("Ile to"));
		long shown = System.currentTimeMillis();
		portal.setCaptchaDue(false);

		traffic(0, 0, 6000, 0);
		waitFor(() -> System.currentTimeMillis() > shown + 9000);
		assertTrue(AeroService.pageUrl.contains(controller.get().getString(R.string.url_aero)));
		assertNotNull(notification(R.layout.activity_info));
		traffic(0, 0, 8000, 0);
		waitFor(() -> AeroService.pageUrl.equals(controller.get().getString(R.string.url_page_main)));
		assertNull(notification(R.layout.activity_info));
		portal.stop();
	}
}
