/*
 * Covers InfoActivity's menu actions. The router item logs into a local SSH server and runs a
 * command, and must refuse a server whose host key changed. Share opens a chooser, and the rate
 * item appears only after enough launches, with its dialog buttons deciding whether it comes back.
 */
package com.talvevia.aeroconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.talvevia.aeroconn.ui.InfoActivity;
import com.talvevia.aeroconn.ui.TrafficFragment;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@After
	public void stop() {
		// Stops the service each test started so its timer and listener do not carry into the next
		// test.
		AppHost.stopService();
	}

	/** Launches after the given number of earlier launches, with rating dismissed or not. */
	private static InfoActivity launch(long launches, boolean dontShow) {
		// launchCount holds earlier launches and launching adds one, so 20 becomes 21.
		AppHost.prefs().edit().putLong("launchCount", launches).putBoolean("rateDontShow", dontShow).commit();
		AppHost.mobile();
		return AppHost.launch().get();
	}

	/** The options menu as the window builds it. */
	private static boolean ratePromoted(InfoActivity a) {
		// Reports whether the rate item is visible once onCreatePanelMenu has filled a fresh menu.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.findItem(R.id.action_rate).isVisible();
	}

	private static void rate(InfoActivity a, int button) {
		shadowOf(a).clickMenuItem(R.id.action_rate);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An SSH router on 127.0.0.1 with a new host key; seen gets the passwords, commands and closed sessions. */
	private static SshServer router(int port, List<String> seen) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Every attempt is recorded first (add returns true), then only admin/admin is accepted.
		sshd.setPasswordAuthenticator((user, password, session) -> seen.add(password) && "admin".equals(user) && "admin".equals(password));
		// Each command is recorded and ends with exit status 0 and no output.
		sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
			@Override
			public void run() {
				seen.add(getCommand());
				onExit(0);
			}
		});
		sshd.addSessionListener(new SessionListener() {
			@Override
			public void sessionClosed(Session session) {
				seen.add("closed");
			}
		});
		sshd.start();
		return sshd;
	}

	@Test
	public void routerItemRunsTheCommandOverSshAndLaterRefusesAnotherHostKey() throws Exception {
		// Copy-on-write because server threads add entries while the test thread reads.
		List<String> seen = new CopyOnWriteArrayList<>();
		SshServer sshd = router(0, seen);
		int port = sshd.getPort();
		InfoActivity a;
		try {
			// Points the router item at the local server through the activity's static fields.
			ReflectionHelpers.setStaticField(InfoActivity.class, "routerHost", "127.0.0.1");
			ReflectionHelpers.setStaticField(InfoActivity.class, "routerPort", port);
			ReflectionHelpers.setStaticField(InfoActivity.class, "routerCommand", "service restart_wan");
			a = launch(0, false);
			// Cleared so the assertion below shows that the router action wrote to it.
			TrafficFragment.timeView.setText("");
			shadowOf(a).clickMenuItem(R.id.action_router);
			AppHost.waitFor(() -> seen.contains("closed"));
			// Password, command, then session closed: exactly one login and one command, in that
			// order.
			assertEquals(Arrays.asList("admin", "service restart_wan", "closed"), seen);
			assertFalse(TrafficFragment.timeView.getText().toString().isEmpty());
		} finally {
			sshd.stop(true);
		}
		List<String> impostor = new CopyOnWriteArrayList<>();
		// Same port with a newly generated host key; only "closed" is expected, so the app sends
		// no password or command to it.
		sshd = router(port, impostor);
		try {
			shadowOf(a).clickMenuItem(R.id.action_router);
			AppHost.waitFor(() -> impostor.contains("closed"));
			assertEquals(Arrays.asList("closed"), impostor);
		} finally {
			sshd.stop(true);
		}
	}

	@Test
	public void shareOpensChooserAndRateIsPromotedAfterTwentyLaunchesAndOpensStore() {
		InfoActivity a = launch(20, false);
		shadowOf(a).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(a.getString(R.string.title_dialog_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.ref_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(a.getString(R.string.ref_text), send.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(ratePromoted(a));
		rate(a, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.talvevia.aeroconn"), store.getData());
		assertTrue(AppHost.prefs().getBoolean("rateDontShow", false));
	}

	@Test
	public void rateStaysHiddenUntilTheTwentyFirstLaunchOrOnceDismissed() {
		assertFalse(ratePromoted(launch(19, false)));
		// Neutral defers: launchCount resets to 0 and rateDontShow stays false.
		rate(launch(20, false), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, AppHost.prefs().getLong("launchCount", -1));
		assertFalse(AppHost.prefs().getBoolean("rateDontShow", false));
		// Negative sets rateDontShow, which keeps the item hidden even at 41 launches.
		rate(launch(20, false), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppHost.prefs().getBoolean("rateDontShow", false));
		assertFalse(ratePromoted(launch(40, true)));
	}
}
