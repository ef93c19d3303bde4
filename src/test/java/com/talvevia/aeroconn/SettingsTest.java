/*
 * Drives SettingsActivity and its sub-screens in Robolectric by clicking views. It then checks the
 * shared preferences written when the activity pauses or a sub-screen is closed, and what the
 * status widget shows afterwards. freshProcess starts AeroService on a mobile network with one
 * widget before any test opens the screen. open() stores prefHaveAero first, because that value
 * decides which rows the screen shows. click() and close() flush fragment transactions so a screen
 * switch has finished before the next assertion, and saved() joins several stored values into one
 * string so a whole group is compared at once.
 */
package com.talvevia.aeroconn;

import static com.talvevia.aeroconn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.talvevia.aeroconn.ui.SettingsActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Widgets.class)
public class SettingsTest {

	/**
	 * Initialised when JUnit builds the test object, which it does anew for every test method, so
	 * this runs before freshProcess.
	 */
	private final SharedPreferences prefs = prefs();
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity a;
	private int widget;

	/** The app runs with a status widget and a -75 dBm signal (4 bars); the settings open. */
	@Before
	public void freshProcess() {
		// The field is static and can outlive one test, so it is cleared so that the service
		// created below does not start with a context left by an earlier test.
		AeroService.appContext = null;
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "EDGE", NetworkInfo.State.CONNECTED);
		// Starts the service with flags 0 and start id 1.
		Robolectric.buildService(AeroService.class).create().startCommand(0, 1);
		widget = widgets().createWidget(AeroWidgetProvider.class, R.layout.widget_aero);
		gsmSignal(-75);
	}

	/**
	 * commit() writes synchronously, so the value is in place before setup() runs create, start
	 * and resume on the activity.
	 */
	void open(boolean haveAero) {
		prefs.edit().putBoolean("prefHaveAero", haveAero).commit();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		a = controller.get();
	}

	/**
	 * Without the two flushes, a click that swaps the fragment in the container would still be
	 * pending, and findViewById would search the old screen.
	 */
	void click(int id) {
		a.findViewById(id).performClick();
		a.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void close() {
		shadowOf(a).clickMenuItem(R.id.action_close);
		a.getFragmentManager().executePendingTransactions();
	}

	/**
	 * A key with no stored value prints as "null", and trim drops the trailing space; for example,
	 * saved("prefWBkg", "prefHaveAero") gives "200 true" at the end of the first test.
	 */
	String saved(String... keys) {
		String s = "";
		for (String key : keys) {
			s += prefs.getAll().get(key) + " ";
		}
		return s.trim();
	}

	int shown(int id) {
		return a.findViewById(id).getVisibility();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Throws ClassCastException if the background is not a ColorDrawable.
	 */
	int widgetColor(int id) {
		return ((ColorDrawable) widgets().getViewFor(widget).findViewById(id).getBackground()).getColor();
	}

	/**
	 * Returns "R G B S V hex" from the picker dialog, for example "0 255 0 100 100 #00ff00" for
	 * pure green.
	 */
	static String picker(Dialog d) {
		String s = "";
		for (int id : new int[] {R.id.seekR, R.id.seekG, R.id.seekB, R.id.seekS, R.id.seekV}) {
			s += ((SeekBar) d.findViewById(id)).getProgress() + " ";
		}
		return s + ((TextView) d.findViewById(R.id.editText1)).getText();
	}

	/** A touch at x, y that ends with a release (ACTION_UP) or is taken away (ACTION_CANCEL). */
	static void touch(View v, float x, float y, int end) {
		// Both events carry the same time and no meta state, so the seek bar or wheel sees a tap
		// at one point with no drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, end, x, y, 0));
	}

	@Test
	public void settingsAreSavedOnLeavingAndPushedToTheWidget() {
		open(false);
		SeekBar bkg = a.findViewById(R.id.seekBar1);
		// Moving the bar to 55 is stored as 200 (255 − 55), which reappears as the alpha byte 0xC8
		// of the widget colour asserted at the end; 55 of 255 is 21.6%, shown as 21%.
		assertEquals(180, bkg.getProgress());
		bkg.setProgress(55);
		assertTrue(text(R.id.tvSeekBkg).endsWith(" 21%"));
		// radio0 picks the blue gain colour, and item 2 of the counter dialog becomes
		// prefCounterType 2, as the saved string below shows.
		click(R.id.radio0);
		click(R.id.llCounter);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(View.GONE, shown(R.id.llRestart));
		// Turning prefHaveAero on is what makes the restart and captcha rows appear.
		click(R.id.llHaveAero);
		assertEquals(View.VISIBLE, shown(R.id.llRestart));
		assertEquals(View.VISIBLE, shown(R.id.llCaptcha));
		assertTrue(text(R.id.tvAbout).contains("1.2.1"));
		click(R.id.tvEmail);
		// The e-mail click starts a chooser that wraps an ACTION_SEND whose first EXTRA_EMAIL
		// address is the text shown in tvEmail.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + text(R.id.tvEmail),
				chooser.getAction() + mail.getAction() + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(R.id.tvWww);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + text(R.id.tvWww), web.getAction() + web.getDataString());

		// The values are read only after the pause, which saves them and redraws the widget with
		// them.
		controller.pause();
		int blue = a.getColor(R.color.widget_gain_blue);
		assertEquals("200 0 " + blue + " 2 true", saved("prefWBkg", "prefWGain", "prefWColor", "prefCounterType", "prefHaveAero"));
		assertEquals(0xC8444444, widgetColor(R.id.ll1));
		assertEquals(blue, widgetColor(R.id.gain4));
	}

	@Test
	public void schedulerScreenSavesOnLeavingAndRejectsBadMinutes() {
		open(false);
		// The first click opens the scheduler screen with its fields disabled. The second click
		// hits the row with the same id on that screen and turns scheduling on, which enables the
		// fields.
		click(R.id.llScheduler);
		EditText off = a.findViewById(R.id.edTime1);
		assertEquals("30", off.getText().toString());
		assertFalse(off.isEnabled());
		click(R.id.llScheduler);
		assertTrue(off.isEnabled());
		// "abc" is not a number of minutes, so on leaving, edTime1 gets an error and
		// prefSchedTime1 keeps 30, while the valid 9 is saved; the toast row is clicked once and
		// saved as false.
		off.setText("abc");
		((EditText) a.findViewById(R.id.edTime2)).setText("9");
		click(R.id.llSchedulerToast);
		close();
		// Closing puts the main settings fragment back in the container and saves the scheduler
		// values.
		assertTrue(a.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsActivity.SettingsFragment);
		assertNotNull(off.getError());
		assertEquals("true 30 9 false", saved("prefSched", "prefSchedTime1", "prefSchedTime2", "prefSchedToast"));
		// With scheduling on, exactly one receiver for ACTION_SCREEN_OFF is registered, and the
		// first broadcast sent is SCHED_SWITCH.
		assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
		assertEquals("com.talvevia.aeroconn.SCHED_SWITCH", shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void notificationScreenTakesPickedRingtoneAndSavesOnLeaving() {
		// prefHaveAero must be true here, since llCaptcha is visible only then (see the last
		// test).
		open(true);
		// The first click turns captcha notices on, which enables the sound row; the second click
		// below turns them off and disables sound and vibration again.
		click(R.id.llCaptcha);
		click(R.id.llSound);
		// Request code 5 is the ringtone picker request answered by receiveResult below.
		assertEquals(5, shadowOf(a).getNextStartedActivityForResult().requestCode);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// ShadowMediaPlayer fails on a data source it has no MediaInfo for, so the tone is
		// registered as 1000 ms long with no preparation delay before Ringtone reads it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(a).receiveResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The picked tone reaches the static AeroService.ringtoneUri at once, before any pause,
		// and its title is shown in the second child of the sound row.
		assertEquals(tone.toString(), AeroService.ringtoneUri);
		assertEquals(RingtoneManager.getRingtone(a, tone).getTitle(a), ((TextView) ((ViewGroup) a.findViewById(R.id.llSound)).getChildAt(1)).getText());
		click(R.id.llCaptcha);
		assertFalse(a.findViewById(R.id.llSound).isEnabled());
		assertFalse(a.findViewById(R.id.llVibra).isEnabled());
		controller.pause();
		assertEquals("false " + tone, saved("prefNotify", "prefRingtone"));
		assertFalse(AeroService.notifyCaptcha);
	}

	@Test
	public void restartAndWarningScreensKeepRouterFieldsPerProtocolAndSave() {
		// The SSH values are stored up front, so switching the protocol to SSH must load them
		// rather than the Telnet defaults.
		prefs.edit().putString("prefRSAdres", "10.0.0.2").putInt("prefRSPort", 2222).commit();
		open(true);
		click(R.id.llRestart);
		EditText address = a.findViewById(R.id.edAdres);
		assertEquals("192.168.0.1 23", address.getText() + " " + text(R.id.edPort));
		address.setText("10.0.0.1");
		click(R.id.radioSsh);
		assertEquals("10.0.0.2 2222", address.getText() + " " + text(R.id.edPort));
		click(R.id.radioTelnet);
		assertEquals("10.0.0.1 23", address.getText() + " " + text(R.id.edPort));
		// cbRestart starts checked and cbRestartRemote unchecked, as the saved "false true" after
		// one click each shows.
		click(R.id.cbRestart);
		click(R.id.cbRestartRemote);
		close();
		assertEquals("false true 10.0.0.1 10.0.0.2", saved("prefRestart", "prefRestartR", "prefRRAdres", "prefRSAdres"));

		// This second screen is saved by pausing the activity rather than by close().
		click(R.id.llWarning);
		click(R.id.llWarnings);
		((EditText) a.findViewById(R.id.edTime)).setText("40");
		controller.pause();
		assertEquals("true 40", saved("prefWarning", "prefWarnTime"));
	}

	@Test
	public void colourPickerPartsAgreeAndOkReportsTheColour() {
		open(false);
		click(R.id.radio2);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText("#00ff00");
		// Hex "#00ff00" sets R 0, G 255 and B 0, with saturation and value at 100.
		assertEquals("0 255 0 100 100 #00ff00", picker(d));
		// A tap far beyond the right end pins red at 255, and the hex is rebuilt with alpha as
		// "#ffffff00".
		touch(d.findViewById(R.id.seekR), 1e4f, 1, MotionEvent.ACTION_UP);
		assertEquals("255 255 0 100 100 #ffffff00", picker(d));
		// Saturation 0 gives white but keeps the yellow hue, since the next tap back to full
		// saturation returns 255 255 0.
		touch(d.findViewById(R.id.seekS), -1, 1, MotionEvent.ACTION_UP);
		assertEquals("255 255 255 0 100 #ffffffff", picker(d));
		touch(d.findViewById(R.id.seekS), 1e4f, 1, MotionEvent.ACTION_UP);
		assertEquals("255 255 0 100 100 #ffffff00", picker(d));
		View wheel = ((ViewGroup) d.findViewById(R.id.circleContainer)).getChildAt(0);
		// The wheel's centre gives saturation 50 and value 50 on the yellow hue. Value 50% makes
		// the top channels 128, and saturation 50% makes blue 128 × 0.5 = 64, hence 128 128 64.
		touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, MotionEvent.ACTION_UP);
		assertEquals("128 128 64 50 50 #ff808040", picker(d));
		// OK closes the dialog; gain mode 2 and the colour are saved on pause, and the widget's
		// fourth bar takes the colour.
		d.findViewById(R.id.button_positive).performClick();
		assertFalse(d.isShowing());
		controller.pause();
		assertEquals("2 " + 0xff808040, saved("prefWGain", "prefWCColor"));
		assertEquals(0xff808040, widgetColor(R.id.gain4));
	}

	@Test
	public void badHexAndCancelKeepStoredColourAndHaveAeroOffStopsCaptchaNotice() {
		// The stored colour 0xff804000 (R 128, G 64, B 0) opens at saturation 100, since blue is
		// 0, and at value 50, since 128 is about half of 255.
		prefs.edit().putInt("prefWGain", 2).putInt("prefWCColor", 0xff804000).commit();
		open(true);
		click(R.id.radio2);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText hex = d.findViewById(R.id.editText1);
		assertEquals("128 64 0 100 50 #ff804000", picker(d));
		// An invalid hex leaves the bars unchanged and keeps the text as typed.
		hex.setText("#12345g");
		assertEquals("128 64 0 100 50 #12345g", picker(d));
		// A hex without the leading # is accepted.
		hex.setText("ff0000");
		assertEquals("255 0 0 100 100 ff0000", picker(d));
		View wheel = ((ViewGroup) d.findViewById(R.id.circleContainer)).getChildAt(0);
		touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, MotionEvent.ACTION_CANCEL);
		hex.setText("#0000ff");
		assertEquals("0 0 255 100 100 #0000ff", picker(d));
		// Cancel closes the dialog without storing, so prefWCColor is still 0xff804000 in the
		// saved string below.
		d.findViewById(R.id.button_negative).performClick();
		assertFalse(d.isShowing());

		assertEquals(View.VISIBLE, shown(R.id.llCaptcha));
		// Turning prefHaveAero off hides the captcha row, and prefNotify is saved as false.
		click(R.id.llHaveAero);
		assertEquals(View.GONE, shown(R.id.llCaptcha));
		click(R.id.radio1);
		controller.pause();
		int green = a.getColor(R.color.widget_gain_green);
		assertEquals("false 1 " + green + " " + 0xff804000, saved("prefNotify", "prefWGain", "prefWColor", "prefWCColor"));
		assertEquals(green, widgetColor(R.id.gain1));
	}
}
