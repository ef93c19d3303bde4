/*
 * Sets what ConnectivityManager, TelephonyManager, TrafficStats and the widget manager report
 * under Robolectric, sends broadcasts, starts the services the app requested and polls for
 * asynchronous results while running the main looper. All state lives in Robolectric shadows and
 * the app's statics, so callers order calls as the device would: network and counters first, then
 * launch, then waits.
 */
package com.talvevia.aeroconn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.RemoteViews;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: the device's network, started services, and waiting. */
public final class AppHost {

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the active network as the device reports it; null type name means no network. */
	public static NetworkInfo network(int type, String typeName, String subtypeName, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The detailed state follows the state: CONNECTED maps to CONNECTED and every other state
		// to DISCONNECTED; the subtype is always LTE and the network is marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, TelephonyManager.NETWORK_TYPE_LTE, true, state);
		// Type and subtype names are written into the fields by reflection, so the app reads
		// exactly the names given.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		// The info is still built and returned when typeName is null; only the active network is
		// cleared, so callers can broadcast it.
		shadowOf(cm).setActiveNetworkInfo(typeName == null ? null : info);
		// Every call also names the operator, whatever the network type.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
		return info;
	}

	public static NetworkInfo mobile() {
		return network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", NetworkInfo.State.CONNECTED);
	}

	public static void traffic(int totalRx, int totalTx, int mobileRx, int mobileTx) {
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
	}

	/** Launches InfoActivity from its launcher intent and starts the service it asked for. */
	public static ActivityController<InfoActivity> launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), InfoActivity.class);
		// setup() creates, starts and resumes the activity and makes it visible; the service it
		// asks for is only queued until startServices runs.
		ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, launch).setup();
		startServices();
		return controller;
	}

	/** Robolectric does not start services: creates and starts each one the app asked for. */
	public static void startServices() {
		Intent intent;
		// Drains the started-service queue; each intent is built into an AeroService whatever
		// component it names, and startCommand gets flags 0 and start id 1.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(AeroService.class, intent).create().startCommand(0, 1);
		}
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is 20 seconds from the call; the condition is tested before the deadline,
		// so a condition that is already true returns at once without idling the looper.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
			// Idling the main looper runs work posted to it, which results handed to the main
			// thread need before the condition can turn true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The html last loaded into the web page's view. */
	public static String webPage(InfoActivity activity) {
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		// Returns an empty string when nothing has been loaded, which callers test with isEmpty.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The mobile-data state the svc stand-in was last given. */
	public static String svcState() throws Exception {
		// SVC_STATE names the file holding the last mobile-data state; trim drops a trailing
		// newline, giving for example "enabled", and an unset variable fails with
		// NullPointerException.
		return new String(Files.readAllBytes(Paths.get(System.getenv("SVC_STATE")))).trim();
	}

	/** Stops the running AeroService (its sampling timer and signal listener), as onDestroy does. */
	public static void stopService() {
		// Does nothing when no service runs, so @After methods can call it unconditionally.
		if (AeroService.running) {
			AeroService.getInstance().onDestroy();
		}
	}

	/** Sends the system's connectivity broadcast for this network and delivers it. */
	public static void connectivity(NetworkInfo info) {
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	public static Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Empties the web page so the next page loaded into it can be waited for. */
	public static void clearPage(InfoActivity activity) {
		((WebView) activity.findViewById(R.id.webView1)).loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
	}

	/** Empties the web page, then follows a link in it as the WebView does: through its WebViewClient. */
	public static void follow(InfoActivity activity, String url) {
		clearPage(activity);
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		// Calls the client directly and ignores its boolean result, so whatever the app does with
		// the url runs here.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The answer to the portal's question "Ile to A + B?" in html. */
	public static int captchaAnswer(String html) {
		// For "Ile to 12 + 30?" the groups are 12 and 30 and the answer is 42; only the first
		// match counts.
		Matcher m = Pattern.compile("Ile to (\\d+) \\+ (\\d+)\\?").matcher(html);
		if (!m.find()) {
			throw new AssertionError("no question in " + html);
		}
		return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
	}

	/** Sends a broadcast as the system would and lets its receivers run. */
	public static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Idling runs the receivers that the send queued on the main looper before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone reports a GSM signal of rssi dBm to its listeners. */
	public static void gsmSignal(int rssi) {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Widgets as the launcher keeps them (@Config(shadows = AppHost.Widgets.class)): an update by
	 *  provider reaches each of its widgets; views(id) is the last update a widget got. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		/**
		 * The last full views per widget id, kept across partial updates.
		 */
		private final Map<Integer, RemoteViews> last = new HashMap<>();

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to the widget ids bound to it.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Override
		@Implementation
		protected void updateAppWidget(int id, RemoteViews views) {
			last.put(id, views);
			super.updateAppWidget(id, views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
			partiallyUpdateAppWidget(new int[] {id}, views);
		}

		/** A partial update is merged into the widget's last views, which the launcher keeps. */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids) {
				// A widget must have had a full update first; otherwise last has no entry and this
				// throws NullPointerException. The merge changes the stored views in place.
				last.get(id).mergeRemoteViews(views);
				// The merged views are re-sent in full so the shown widget is rebuilt from them.
				updateAppWidget(id, last.get(id));
			}
		}

		public RemoteViews views(int id) {
			return last.get(id);
		}
	}

	public static Widgets widgets() {
		// The cast only holds in tests configured with the Widgets shadow; elsewhere it throws
		// ClassCastException.
		return (Widgets) shadowOf(AppWidgetManager.getInstance(app()));
	}
}
