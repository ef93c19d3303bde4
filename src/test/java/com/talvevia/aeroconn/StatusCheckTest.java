/*
 * Runs InfoActivity against a local PortalServer with no captcha due and checks the page the
 * service loads. The main page and the network label must appear after a connectivity change or a
 * refresh. Error pages must appear when no portal listens or when a path is missing. The portal is
 * stopped after each test if one was started.
 */
package com.talvevia.aeroconn;

import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest {

	private PortalServer portal;

	@After
	public void stopPortal() {
		if (portal != null) portal.stop();
	}

	private void startPortal() throws Exception {
		portal = new PortalServer();
		portal.setCaptchaDue(false);
		portal.start();
	}

	@Test
	public void connectAndRefreshShowMainPageWithLabel() throws Exception {
		startPortal();
		InfoActivity activity = launch().get();
		waitFor(() -> !AeroService.pageHtml.isEmpty());
		// Clearing the page first means the following wait can pass only on a new load.
		clearPage(activity);
		connectivity(mobile());
		waitFor(() -> webPage(activity).contains("NetInfo"));
		assertEquals(activity.getString(R.string.netstate_label) + " MOBILE (LTE) Operator",
				((TextView) activity.findViewById(R.id.tvInfo)).getText().toString());
		clearPage(activity);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitFor(() -> webPage(activity).contains("NetInfo"));
	}

	@Test
	public void portalDownAndHttpErrorShowErrorPages() throws Exception {
		// No portal is running yet, so the refresh must fail to connect.
		InfoActivity activity = launch().get();
		clearPage(activity);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitFor(() -> webPage(activity).contains(activity.getString(R.string.err_noconnect)));
		startPortal();
		follow(activity, activity.getString(R.string.url_page_main) + "/missing");
		waitFor(() -> webPage(activity).contains(activity.getString(R.string.err_servererror)));
	}
}
