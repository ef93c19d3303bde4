/*
 * Sets cell and Wi-Fi signal readings through Robolectric's TelephonyManager and WifiManager
 * shadows. It then checks the dBm and six-bar level shown on the status widget and in
 * TrafficFragment.signalView. Each test launches the app with one widget and stops the service
 * afterwards. The network type decides which reading counts: GSM rssi, LTE rsrp, the weaker of the
 * CDMA and EVDO dBm, or the Wi-Fi rssi. shows() builds one string, such as "-81 -81 GGG---" for
 * three bars, so the widget text, the traffic page and every bar are compared in a single
 * assertion.
 */
package com.talvevia.aeroconn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.TrafficFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Widgets.class)
public class SignalTest {

	private int widget;

	@Before
	public void start() {
		AppHost.launch();
		widget = AppHost.widgets().createWidget(AeroWidgetProvider.class, R.layout.widget_aero);
	}

	@After
	public void stop() {
		AppHost.stopService();
	}

	private static void mobile(String subtype) {
		AppHost.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", subtype, NetworkInfo.State.CONNECTED);
	}

	private static void signal(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm, CellSignalStrengthLte lte) {
		// All six cell types must be passed; the default-constructed ones report no reading.
		shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength(
				cdma, gsm, new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
	}

	private static void gsm(int rssi) {
		// Bit error rate 0 and timing advance Integer.MAX_VALUE, which is the framework's value
		// for unavailable.
		signal(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE), new CellSignalStrengthLte());
	}

	/** The widget's and the traffic page's dBm, then the widget's six bars (G in the gain colour, - grey). */
	private void shows(int dbm, int level) {
		View w = AppHost.widgets().getViewFor(widget);
		StringBuilder b = new StringBuilder();
		for (int id : new int[] {R.id.gain1, R.id.gain2, R.id.gain3, R.id.gain4, R.id.gain5, R.id.gain6}) {
			int c = ((ColorDrawable) w.findViewById(id).getBackground()).getColor();
			// Any colour other than the green gain colour counts as an empty bar.
			b.append(c == AppHost.app().getColor(R.color.widget_gain_green) ? 'G' : '-');
		}
		assertEquals(dbm + " " + dbm + " " + "GGGGGG".substring(0, level) + "------".substring(level), ((TextView) w.findViewById(R.id.textView3)).getText() + " "
				+ TrafficFragment.signalView.getText() + " " + b);
	}

	@Test
	public void gsmReadingShowsDbmAndBarsOnWidgetAndTrafficPage() {
		mobile("EDGE");
		gsm(-81);
		shows(-81, 3);
	}

	@Test
	public void gsmUnknownAsuReadsMinus113AndTopIsSixBars() {
		mobile("EDGE");
		// -51 is the strongest GSM rssi the framework accepts, and it fills all six bars.
		gsm(-51);
		shows(-51, 6);
		// -120 lies below the range CellSignalStrengthGsm accepts, so it is reported as unknown,
		// which the app shows as -113 with no bars.
		gsm(-120);
		shows(-113, 0);
	}

	@Test
	public void lteUsesRsrpInTenDbBands() {
		mobile("LTE");
		int[][] cases = {{-88, 6}, {-99, 4}, {-139, 1}, {-140, 0}};
		for (int[] k : cases) {
			// The arguments are rssi -60, rsrp from the case, rsrq -10, rssnr 10, cqi 5 and timing
			// advance 1; only the rsrp is expected on screen.
			signal(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthLte(-60, k[0], -10, 10, 5, 1));
			shows(k[0], k[1]);
		}
	}

	@Test
	public void cdmaTakesTheWeakerOfCdmaAndEvdo() {
		mobile("1xRTT");
		// CDMA -60 and EVDO -80 dBm show -80. In the next reading, CDMA -100 is the weaker value
		// and wins over EVDO -50.
		signal(new CellSignalStrengthCdma(-60, -10, -80, -10, 5), new CellSignalStrengthGsm(), new CellSignalStrengthLte());
		shows(-80, 3);
		signal(new CellSignalStrengthCdma(-100, -10, -50, -10, 5), new CellSignalStrengthGsm(), new CellSignalStrengthLte());
		shows(-100, 1);
	}

	@Test
	public void aSecondStartKeepsOneListenerWhichStopsWithTheService() {
		mobile("EDGE");
		// A second start with id 2 must not add a second listener: one update still gives one
		// reading, and after the stop the later reading of -51 leaves -81 on screen.
		AeroService.getInstance().onStartCommand(new Intent(AppHost.app(), AeroService.class), 0, 2);
		gsm(-81);
		shows(-81, 3);
		AppHost.stopService();
		gsm(-51);
		shows(-81, 3);
	}

	@Test
	public void wifiShowsTheWifiRssi() {
		AppHost.network(ConnectivityManager.TYPE_WIFI, "WIFI", "", NetworkInfo.State.CONNECTED);
		WifiInfo info = ShadowWifiInfo.newInstance();
		info.setRssi(-60);
		shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// A GSM reading is set too, to show that it is ignored on Wi-Fi; the level matches the
		// framework's split of -60 dBm into seven levels, 0 to 6.
		gsm(-81);
		shows(-60, WifiManager.calculateSignalLevel(-60, 7));
	}
}
