/*
 * Checks the captcha flow against the local portal. A captcha found while the activity is paused
 * raises a notification and a broadcast, a wrong answer is refused, and a right one leads to
 * reconnection and a newer start time. The https test runs its own in-process server with a
 * generated certificate.
 */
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

	@Test
	public void captchaIsNotifiedShownAnsweredAndCleared() throws Exception {
		String ringtone = "content://media/internal/audio/media/7";
		// prefRestart is off and a ringtone uri is chosen so the notification's sound can be
		// compared with it.
		prefs().edit().putBoolean("prefRestart", false).putString("prefRingtone", ringtone).commit();
		PortalServer portal = new PortalServer();
		// No captcha at first, so the first page is the main one with NetInfo.
		portal.setCaptchaDue(false);
		portal.start();
		ActivityController<InfoActivity> controller = launch();
		InfoActivity activity = controller.get();
		waitFor(() -> webPage(activity).contains("NetInfo"));

		// Paused first; then the captcha is made due and a connectivity broadcast makes the
		// service load the page again.
		controller.pause();
		portal.setCaptchaDue(true);
		connectivity(mobile());
		waitFor(() -> AeroService.pageHtml.contains("Ile to"));
		// The notification is looked up by the layout id, which the app uses as its notification
		// id.
		Notification notification = notification(R.layout.activity_info);
		assertEquals(Uri.parse(ringtone), notification.sound);
		assertArrayEquals(new long[] {300, 300, 300}, notification.vibrate);
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals("com.talvevia.aeroconn.AERO_CAPTCHA", lastBroadcast());

		controller.resume();
		assertTrue(webPage(activity).contains("<form method=\"GET\""));
		String aero = activity.getString(R.string.url_aero);
		// One more than the right answer is sent first, so the refused-answer path runs before the
		// correct one.
		follow(activity, aero + "?answer=" + (captchaAnswer(webPage(activity)) + 1));
		waitFor(() -> !webPage(activity).isEmpty());
		follow(activity, aero + "?answer=" + captchaAnswer(webPage(activity)));
		waitFor(() -> !webPage(activity).isEmpty());
		assertTrue(webPage(activity).contains("ponownie po\u0142\u0105cz"));
		// The start time right after answering; the later reload must store a larger one.
		long answered = prefs().getLong("timeStart", 0);

		waitFor(() -> AeroService.pageUrl.equals(activity.getString(R.string.url_page_main)));
		assertTrue(prefs().getLong("timeStart", 0) > answered);
		assertEquals("com.talvevia.aeroconn.AERO_CAPTCHA_NOT", lastBroadcast());
		portal.stop();
	}

	/** An https portal sets its session cookie on the redirect that answers a post; the page it leads to needs it. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void postAnsweredWithRedirectOverHttpsKeepsTheSessionCookie() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "portal-" + System.nanoTime() + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "portal", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-keystore", store.getPath(), "-storepass", "portal").start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "portal".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "portal".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, which is read back for the base url.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		String base = "https://127.0.0.1:" + https.getAddress().getPort();
		https.createContext("/aero", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			exchange.getResponseHeaders().add("Location", base + "/netinfo");
			// A 302 with length -1 sends no body; the cookie only reaches /netinfo if the client
			// keeps it from this redirect.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		https.createContext("/netinfo", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			byte[] page = (cookie != null && cookie.contains("sid=42") ? "<p>NetInfo</p>" : "<p>Zaloguj</p>").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		https.start();
		// The default trust store points at the generated store so the self-signed certificate is
		// accepted; with Conscrypt off, the JDK provider reads these properties.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "portal");
		try {
			launch();
			waitFor(() -> !AeroService.pageHtml.isEmpty());
			AeroService.postPage(base + "/aero", "answer=7", 1);
			waitFor(() -> AeroService.pageUrl.startsWith(base));
			assertTrue(AeroService.pageHtml, AeroService.pageHtml.contains("NetInfo"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			https.stop(0);
			store.delete();
		}
	}

	private static String lastBroadcast() {
		// The action of the last broadcast sent; throws IndexOutOfBoundsException when none was
		// sent.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}
}
