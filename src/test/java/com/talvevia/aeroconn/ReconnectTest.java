/*
 * Follows one captcha answer through a mobile-data cycle against the local portal. Answering turns
 * data off, and the disconnect turns it back on with the captcha marked pending. The reconnect
 * requests a new ad, clears the pending flag and loads the main page, and the reconnect menu item
 * turns data off again.
 */
package com.talvevia.aeroconn;

import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

	@Test
	public void answerCyclesMobileDataAndReloadsOnReconnect() throws Exception {
		// Known starting content in the state file, so each later read shows a change.
		Files.write(Paths.get(System.getenv("SVC_STATE")), "unset".getBytes());
		PortalServer portal = new PortalServer();
		portal.start();
		mobile();
		InfoActivity activity = launch().get();
		waitFor(() -> webPage(activity).contains("Ile to"));
		follow(activity, activity.getString(R.string.url_aero) + "?answer=" + captchaAnswer(webPage(activity)));
		waitFor(() -> webPage(activity).contains(activity.getString(R.string.info_reconnect)));
		assertEquals("disabled", svcState());

		connectivity(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", NetworkInfo.State.DISCONNECTED));
		assertEquals("enabled", svcState());
		assertTrue(AeroService.captchaPending);
		String main = activity.getString(R.string.url_page_main);
		waitFor(() -> AeroService.pageUrl.equals(main));
		clearPage(activity);
		// Cleared so the next assertion proves the reconnect made a new ad request.
		InfoActivity.adRequest = null;
		connectivity(mobile());
		assertNotNull(InfoActivity.adRequest);
		assertFalse(AeroService.captchaPending);
		waitFor(() -> webPage(activity).contains("NetInfo"));

		shadowOf(activity).clickMenuItem(R.id.action_reconnect);
		assertEquals("disabled", svcState());
		// The info line reports the disconnect without waiting.
		assertEquals(activity.getString(R.string.netstate_disconnecting), ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString());
		portal.stop();
	}
}
