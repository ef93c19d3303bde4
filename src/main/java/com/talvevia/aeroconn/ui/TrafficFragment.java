/*
 * Shows live connection statistics from the static fields of AeroService: network type and name,
 * signal text, session start and elapsed time, sent and received byte totals (all traffic and
 * mobile), current speeds, and a two-series line chart of recent received and sent history.
 * onCreateView inflates the layout, initViews fills the rows and installs click handlers, and
 * initChart builds the chart into the new layout. The views, series and context are static so that
 * the static updateHandler can refresh the same widgets from any thread, which means onCreateView
 * must have run before any message is posted. The chart's shown or hidden state lives in
 * chartVisibility and survives recreation through the "wykres" bundle key.
 */
package com.talvevia.aeroconn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.talvevia.aeroconn.AeroService;
import com.talvevia.aeroconn.R;

import java.net.URLDecoder;

/**
 * Zakładka informacyjna (stan sieci, poziom sygnału, zużycie transferu, czas połączenia, wykres prędkości).
 */
public class TrafficFragment extends Fragment {

	/**
	 * These views are static so the static updateHandler can write to them; each call of onCreateView()
	 * repoints them at the newest layout.
	 */
	public static TextView timeView;
	public static TextView elapsedView;
	public static TextView signalView;
	static TextView networkView;
	protected static final String TAG = TrafficFragment.class.getSimpleName();
	/**
	 * True between onResume() and onPause(); public so other classes can read it.
	 */
	public static boolean isResumed = false;
	/**
	 * Base context of the host activity, set in onCreateView(); the static initChart() and
	 * updateHandler use it for strings and resources.
	 */
	private static Context appContext;
	/**
	 * Both defaults are replaced from resources in onCreateView() before initChart() reads them.
	 */
	private static int lineColor = 0xFF008000;
	private static float textSize = 12f;
	private static LineGraphView chartView;
	/**
	 * Created by initChart(); updateHandler later swaps their data with resetData().
	 */
	private static GraphViewSeries receivedSeries, sentSeries;
	private static View rootView;
	private static TextView labelView;
	/**
	 * Each row reuses the same child ids (tvD1 label, tvD2 value, tvUnit, tvValue2, tvUnit2), so
	 * lookups are scoped to the row.
	 */
	private LinearLayout row1,row2,row3,row4,row5,row6;
	private TextView infoButtonView, chartToggleView;
	private RelativeLayout chartLayout;
	private static TextView totalView, totalValueView, gsmView, gsmValueView, transferView, transferValueView;
	/**
	 * Holds View.VISIBLE or View.GONE and is applied to chartLayout in initViews().
	 */
	private int chartVisibility = View.VISIBLE;
	private Activity hostActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Retaining the instance keeps fields such as chartVisibility across activity recreation,
		// while onCreateView() still runs again for each new layout.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity = getActivity();
		appContext = hostActivity.getBaseContext();
		rootView = inflater.inflate(R.layout.fragment_traffic, container, false);
		// Set before initChart(), which reads lineColor and textSize when it styles the chart.
		lineColor = getResources().getColor(R.color.green);
		textSize = getResources().getDimension(R.dimen.textsize_wykres);
		// The key "wykres" must match the one written in onSaveInstanceState(); without a saved state the chart
		// starts visible.
		if (savedInstanceState != null) {
			chartVisibility = savedInstanceState.getInt("wykres");
		}
		initViews();
		// Both calls need rootView assigned above; initChart() adds a fresh chart to the new
		// layout each time.
		initChart();
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		isResumed = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isResumed = false;
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("wykres", chartVisibility);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds row views, fills each with its initial value from AeroService, and installs the info
	 * and chart-toggle click handlers.
	 */
	private void initViews() {
		row1 = (LinearLayout)rootView.findViewById(R.id.row1);
		row2 = (LinearLayout) rootView.findViewById(R.id.row2);
		row3 = (LinearLayout)rootView.findViewById(R.id.row3);
		row4 = (LinearLayout)rootView.findViewById(R.id.row4);
		row5 = (LinearLayout)rootView.findViewById(R.id.row5);
		row6 = (LinearLayout)rootView.findViewById(R.id.row6);
		
		infoButtonView = (TextView) rootView.findViewById(R.id.tvHeadD);
		chartToggleView = (TextView) rootView.findViewById(R.id.tvHeadC);
		chartLayout = (RelativeLayout) rootView.findViewById(R.id.llData);
		
		// labelView is reassigned for every row, so after this method it points at row2's label.
		labelView = (TextView) row1.findViewById(R.id.tvD1);
		networkView = (TextView) row1.findViewById(R.id.tvD2);
		TextView units = (TextView) row1.findViewById(R.id.tvUnit);

		networkView.setText(AeroService.netInfo.typeName+" "+AeroService.netInfo.networkName);
		labelView.setText(appContext.getString(R.string.netstate_label));

		// The network row has no unit, so its unit view is removed from the layout.
		units.setVisibility(View.GONE);
		
		labelView = (TextView) row6.findViewById(R.id.tvD1);
		signalView = (TextView) row6.findViewById(R.id.tvD2);
		units = (TextView) row6.findViewById(R.id.tvUnit);

		labelView.setText(appContext.getString(R.string.traffic_sig_level));
		units.setText("dBm");
		signalView.setText(AeroService.signalText);
		
		labelView = (TextView) row3.findViewById(R.id.tvD1);
		// In rows 3 and 4 tvD2 shows the sent count and tvValue2 the received count, matching the
		// Tx/Rx fields read below.
		totalView = (TextView) row3.findViewById(R.id.tvD2);
		units = (TextView) row3.findViewById(R.id.tvUnit);
		totalValueView = (TextView) row3.findViewById(R.id.tvValue2);
		TextView units2 = (TextView) row3.findViewById(R.id.tvUnit2);

		labelView.setText(appContext.getString(R.string.traffic_total));
		units.setText("");
		units2.setText("");
		units2.setVisibility(View.GONE);
		
		labelView = (TextView) row4.findViewById(R.id.tvD1);
		gsmView = (TextView) row4.findViewById(R.id.tvD2);
		units = (TextView) row4.findViewById(R.id.tvUnit);
		gsmValueView = (TextView) row4.findViewById(R.id.tvValue2);
		units2 = (TextView) row4.findViewById(R.id.tvUnit2);

		labelView.setText(appContext.getString(R.string.traffic_gsm));
		units.setText("");
		units2.setText("");
		units2.setVisibility(View.GONE);
		
		labelView = (TextView) row5.findViewById(R.id.tvD1);
		transferView = (TextView) row5.findViewById(R.id.tvD2);
		units = (TextView) row5.findViewById(R.id.tvUnit);
		transferValueView = (TextView) row5.findViewById(R.id.tvValue2);
		units2 = (TextView) row5.findViewById(R.id.tvUnit2);

		labelView.setText(appContext.getString(R.string.traffic_transfer));
		units.setText("kB/s");
		units2.setText("kB/s");
		
		labelView = (TextView) row2.findViewById(R.id.tvD1);
		timeView = (TextView) row2.findViewById(R.id.tvD2);
		units = (TextView) row2.findViewById(R.id.tvUnit);
		elapsedView = (TextView) row2.findViewById(R.id.tvValue2);
		units2 = (TextView) row2.findViewById(R.id.tvUnit2);

		labelView.setText(appContext.getString(R.string.traffic_time));
		units.setText("");
		units2.setText("");
		units2.setVisibility(View.GONE);

		Time time = new Time();
		// The format gives day/month hour:minute, so a start at 14:07 on 5 March shows as "05/03
		// 14:07".
		time.set(AeroService.startTime);
		String dateFormat = "%d/%m %H:%M";
		String formatedTime = time.format(dateFormat);
		timeView.setText(formatedTime);

		// While disconnected only the stored total counts; otherwise the running session is added.
		// Example: timeSaved 30000 ms and a connect 90000 ms ago give 120000 ms, shown as
		// 02:00.
		long elapsed = 0;

		if (appContext.getString(R.string.netstate_none).equals(AeroService.netInfo.typeName)) {
			elapsed = AeroService.timeSaved;
		}
		else {
			elapsed = (System.currentTimeMillis() - AeroService.sessionStart) + AeroService.timeSaved;
		}
		elapsedView.setText(DateUtils.formatElapsedTime(elapsed / 1000));
		
		// The byte counters go through formatBytes(); the speeds below are shown unformatted, with
		// their kB/s unit set in row5.
		totalView.setText(formatBytes(AeroService.lastTotalTx));
		totalValueView.setText(formatBytes(AeroService.lastTotalRx));
		
		gsmView.setText(formatBytes(AeroService.lastMobileTx));
		gsmValueView.setText(formatBytes(AeroService.lastMobileRx));
		
		transferView.setText(String.valueOf(AeroService.txSpeed));
		transferValueView.setText(String.valueOf(AeroService.rxSpeed));
		
		chartLayout.setVisibility(chartVisibility);

		infoButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showInfoDialog();
			}
		});

		chartToggleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The new state goes into chartVisibility so onSaveInstanceState() saves it, and the arrow icon
				// flips to match.
				if (chartLayout.getVisibility() == View.VISIBLE) {
					chartVisibility = View.GONE;
					chartLayout.setVisibility(chartVisibility);
					chartToggleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
							appContext.getResources().getDrawable(R.drawable.ic_down), null);
				}
				else {
					chartVisibility = View.VISIBLE;
					chartLayout.setVisibility(chartVisibility);
					chartToggleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
							appContext.getResources().getDrawable(R.drawable.ic_up), null);
				}
			}
		});

	}

	/**
	 * Builds 60 points per series with x = (i + 1) * 2, so x runs 2, 4, ... 120; y comes from the
	 * history list or is 0 past its end. Example: an rxHistory of 3 values gives (2,r0), (4,r1),
	 * (6,r2), then (8,0) through (120,0); entries past index 59 are not plotted. Needs appContext
	 * and rootView from onCreateView().
	 */
	protected static void initChart() {

		GraphViewData receivedData[] = new GraphViewData[60];

		for (int i = 0; i < 60; i++) {
			if (i < AeroService.rxHistory.size()) {
				receivedData[i] = new GraphViewData((i + 1) * 2, AeroService.rxHistory.get(i).doubleValue());
			}
			else {
				receivedData[i] = new GraphViewData((i + 1) * 2, 0.0);
			}
		}

		GraphViewData sentData[] = new GraphViewData[60];

		for (int j = 0; j < 60; j++) {
			if (j < AeroService.txHistory.size()) {
				sentData[j] = new GraphViewData((j + 1) * 2, AeroService.txHistory.get(j).doubleValue());
			}
			else {
				sentData[j] = new GraphViewData((j + 1) * 2, 0.0);
			}
		}

		chartView = new LineGraphView(appContext, appContext.getString(R.string.traffic_kbs));

		GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
		seriesStyle.color = lineColor;
		receivedSeries = new GraphViewSeries("odebrane", seriesStyle, receivedData);
		chartView.addSeries(receivedSeries);

		// The sent series is built without a style, so only the received series takes lineColor.
		sentSeries = new GraphViewSeries(sentData);

		chartView.addSeries(sentSeries);
		chartView.setScalable(true);

		chartView.getGraphViewStyle().setTextSize(textSize);
		chartView.getGraphViewStyle().setHorizontalLabelsColor(appContext.getResources().getColor(R.color.gray_dk));
		chartView.getGraphViewStyle().setVerticalLabelsColor(appContext.getResources().getColor(R.color.gray_dk));

		chartView.setBackgroundColor(0xFFFDFDFD);

		LinearLayout wykres = (LinearLayout) rootView.findViewById(R.id.llWykres);
		// The chart goes into llWykres of the current rootView; chartLayout is what the toggle
		// hides.
		wykres.addView(chartView);

	}

	private void showInfoDialog() {

		// The builder is created with AeroService.context rather than the host activity; only the
		// layout inflater comes from hostActivity.
		AlertDialog.Builder builder = new AlertDialog.Builder(AeroService.context);
		AlertDialog dialogB = builder.create();
		Window wind = dialogB.getWindow();
		WindowManager.LayoutParams wl = wind.getAttributes();
		wl.windowAnimations = R.style.DialogAnimation;
		dialogB.setTitle(appContext.getString(R.string.title_dialog_info));

		String info_text = "";
		try {
			// The resource text is URL-decoded as UTF-8 and then rendered as HTML in the dialog's
			// text view.
			info_text = URLDecoder.decode(appContext.getString(R.string.info_text), "UTF-8");
		}
		catch (Exception ex) {
			// The one-argument decode uses the platform default charset.
			info_text = URLDecoder.decode(appContext.getString(R.string.info_text));
			ex.printStackTrace();
		}

		LayoutInflater dialogInflater = hostActivity.getLayoutInflater();

		View dialogLayout = dialogInflater.inflate(R.layout.dialog_traffic, null);
		TextView dialogText = (TextView) dialogLayout.findViewById(R.id.textView1);
		dialogText.setText(Html.fromHtml(info_text));

		dialogB.setView(dialogLayout);

		// The listener does nothing; pressing the positive button closes the dialog.
		dialogB.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		dialogB.show();

	}

	/**
	 * Uses decimal units and integer division, so values are truncated: 999 gives "999 B", 1500
	 * gives "1 kB", 2500000 gives "2 MB". Anything below 1000, negatives included, stays in bytes.
	 */
	private static String formatBytes(long bytes) {

		String ret;
		if (bytes < 1000) {
			ret = bytes + " B";
		}
		else if (bytes < 1000000) {
			ret = (bytes / 1000) + " kB";
		}
		else {
			ret = (bytes / 1000000) + " MB";
		}
		return ret;

	}

	/**
	 * Bound to the main looper, so posting from any thread updates the views on the UI thread. The
	 * message content is ignored: every message refreshes all fields and both series. The static
	 * views and series must already be assigned by onCreateView().
	 */
	@SuppressLint("HandlerLeak") public static Handler updateHandler = new Handler(Looper.getMainLooper()) {

		/**
		 * Gets called on every message that is received.
		 *
		 * @param msg A {@link Message} object
		 */
		@Override
		public void handleMessage(Message msg) {

			// Rewrites the same fields that initViews() filled, so every view reflects AeroService
			// at the time the message is handled.
			totalView.setText(formatBytes(AeroService.lastTotalTx));
			totalValueView.setText(formatBytes(AeroService.lastTotalRx));

			gsmView.setText(formatBytes(AeroService.lastMobileTx));
			gsmValueView.setText(formatBytes(AeroService.lastMobileRx));

			String out = String.valueOf(AeroService.txSpeed);
			String in = String.valueOf(AeroService.rxSpeed);
			transferView.setText(out);
			transferValueView.setText(in);

			Time time = new Time();
			time.set(AeroService.startTime);
			String dateFormat = "%d/%m %H:%M";
			String formatedTime = time.format(dateFormat);

			timeView.setText(formatedTime);

			long elapsed = 0;

			if (appContext.getString(R.string.netstate_none).equals(AeroService.netInfo.typeName)) {
				elapsed = AeroService.timeSaved;
			}
			else {
				elapsed = (System.currentTimeMillis() - AeroService.sessionStart) + AeroService.timeSaved;
			}
			String fEl = DateUtils.formatElapsedTime(elapsed / 1000);
			elapsedView.setText(fEl);


			// Same 60-point construction as initChart(), rebuilt on each message from the current
			// history lists.
			GraphViewData receivedData[] = new GraphViewData[60];

			for (int i = 0; i < 60; i++) {
				if (i < AeroService.rxHistory.size()) {
					receivedData[i] = new GraphViewData((i + 1) * 2, AeroService.rxHistory.get(i).doubleValue());
				}
				else {
					receivedData[i] = new GraphViewData((i + 1) * 2, 0.0);
				}
			}

			GraphViewData sentData[] = new GraphViewData[60];

			for (int j = 0; j < 60; j++) {
				if (j < AeroService.txHistory.size()) {
					sentData[j] = new GraphViewData((j + 1) * 2, AeroService.txHistory.get(j).doubleValue());
				}
				else {
					sentData[j] = new GraphViewData((j + 1) * 2, 0.0);
				}
			}

			// resetData() replaces the points of the existing series, so the chart is updated in
			// place rather than rebuilt.
			receivedSeries.resetData(receivedData);
			sentSeries.resetData(sentData);

			super.handleMessage(msg);
		}
	};
}
