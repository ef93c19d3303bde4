/*
 * Links mobile data to the screen state for the scheduler and uses the two alarm receivers to run
 * the timed cycle while the screen is off. Each screen event also starts the service if it is not
 * running, and a screen-on can show a custom toast. After the scheduler flag turns off, the next
 * screen event removes the receiver and its alarms.
 */
package com.talvevia.aeroconn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Only acts while schedulerOn is set. Screen off turns data off and starts the off/on alarm cycle.
 * Screen on cancels both alarms and turns data on.
 */
public class ScreenReceiver extends BroadcastReceiver {


	private static final String TAG = ScreenReceiver.class.getSimpleName();
	private AlarmOnReceiver alarmOn;
	private AlarmOffReceiver alarmOff;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AeroService.schedulerOn) {
			if (!AeroService.running) {
				Intent serviceIntent = new Intent(context, AeroService.class);
				serviceIntent.putExtra("isActivity", false);
				context.startService(serviceIntent);
			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				AeroService.toggleMobileData(context, false);
				// The cycle starts only when both period lengths are positive. The first alarm is
				// the on alarm, schedOffMinutes minutes later.
				if (AeroService.schedOffMinutes > 0 && AeroService.schedOnMinutes > 0) {
					alarmOn = new AlarmOnReceiver();
					alarmOn.scheduleAlarm(context, AeroService.schedOffMinutes);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

				// Both alarms are cancelled because the cycle may be in either phase when the
				// screen comes on; each cancel matches by receiver class, so a fresh instance
				// works.
				alarmOn = new AlarmOnReceiver();
				alarmOn.cancelAlarm(context);
				alarmOff = new AlarmOffReceiver();
				alarmOff.cancelAlarm(context);
				AeroService.toggleMobileData(context, true);

				// The toast appears only while AeroService.schedToast is set.
				if(AeroService.schedToast){
					showToast(context, context.getString(R.string.info_scheduler));
				}
			}

		} else {
			// With schedulerOn off, the receiver unregisters itself and clears any pending schedule
			// alarms.
			context.unregisterReceiver(this);
			alarmOn = new AlarmOnReceiver();
			alarmOn.cancelAlarm(context);
			alarmOff = new AlarmOffReceiver();
			alarmOff.cancelAlarm(context);
		}
	}//END onReceive()


	/**
	 * Builds the toast view in code: a centered container holding a gray, padded row with the
	 * launcher icon and the message at 16sp, shown for the long duration.
	 */
	public void showToast(Context context, String message) {
		int margin = (int)context.getResources().getDimension(R.dimen.margin_toast);
		int padding = (int)context.getResources().getDimension(R.dimen.padding_toast);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		// Side margins keep the row off the container's edges; the same margin also separates the
		// text from the icon.
		lp.leftMargin = margin;
		lp.rightMargin = margin;

		LinearLayout container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(padding, padding, padding, padding);
		ll.setBackgroundResource(R.color.gray_toast);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.CENTER);

		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.ic_launcher);
		TextView txt = new TextView(context);
		txt.setText(message);
		txt.setTextColor(context.getResources().getColor(R.color.textcolor_widget));
		txt.setPadding(margin, 4, 4, 4);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

		ll.addView(img);
		ll.addView(txt);
		container.addView(ll);

		// Built on the application context and centered with a horizontal offset equal to the
		// margin.
		Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.CENTER, margin, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(container);
		toast.show();
	}
	
	
}
