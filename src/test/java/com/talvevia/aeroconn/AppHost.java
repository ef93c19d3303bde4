package com.talvevia.aeroconn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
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
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, TelephonyManager.NETWORK_TYPE_LTE, true, state);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		shadowOf(cm).setActiveNetworkInfo(typeName == null ? null : info);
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
		ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, launch).setup();
		startServices();
		return controller;
	}

	/** Robolectric does not start services: creates and starts each one the app asked for. */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(AeroService.class, intent).create().startCommand(0, 1);
		}
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The html last loaded into the web page's view. */
	public static String webPage(InfoActivity activity) {
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The mobile-data state the svc stand-in was last given. */
	public static String svcState() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getenv("SVC_STATE")))).trim();
	}
}
