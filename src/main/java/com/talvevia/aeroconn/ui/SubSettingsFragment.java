/*
 * Builds one of four settings panels inside a shared container and fills its controls from the
 * static fields of AeroService. Listeners enable or disable dependent controls as switches change,
 * and the two sound rows open the system ringtone picker. While the panel is open, the only writes
 * are router fields saved on a protocol switch; all other changes wait for onPause, which gathers
 * them into one editor. The screen number, the bound views and the router strings are instance
 * state shared by onCreateView, the listeners and onPause, so onPause relies on onCreateView
 * having bound the same screen's views. Leaving the scheduler panel also reschedules and notifies
 * the widget provider.
 */
package com.talvevia.aeroconn.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kw.ui.KwCheckBoxPreference;
import com.kw.ui.KwPreferenceScreen;
import com.talvevia.aeroconn.AeroService;
import com.talvevia.aeroconn.R;
import com.talvevia.aeroconn.SchedulerHelper;
import com.talvevia.aeroconn.SchedulerWidgetProvider;

/**
 * Settings sub-screen chosen by the "prefScreen" argument: 1 notifications, 2 scheduler, 3
 * warnings, 4 restart. Controls start from the AeroService fields, and onPause writes them back to both
 * those fields and the "com.talvevia.aeroconn" preferences.
 */
public class SubSettingsFragment extends Fragment {

	/**
	 * Selects both the panel onCreateView builds and the branch onPause saves, so the two switches
	 * must use the same numbers.
	 */
	private int prefScreen = 3;
	/**
	 * Static and set on each onCreateView, so it holds the base context of the most recent view
	 * creation across all instances.
	 */
	private static Context context;

	private SharedPreferences prefs;

	/**
	 * Static, so it is replaced whenever any instance builds its view.
	 */
	private static View rootView;
	private View currentView;

	/**
	 * Only the current screen's controls are bound and the rest stay null, so each listener and
	 * onPause branch may touch only its own screen's views.
	 */
	private KwCheckBoxPreference warningsCheck, vibraCheck, restartCheck,
			restartRemoteCheck, restartRouterCheck, captchaCheck, schedulerCheck,
			schedulerToastCheck; 
	/**
	 * Static and bound by screens 1 and 3 to their llSound row, so it refers to whichever of those
	 * was built last.
	 */
	static KwPreferenceScreen ringtonePref;
	
	/**
	 * Title under the warning sound row; a fresh instance keeps "" if the ringtone lookup throws.
	 */
	private String warnRingtoneTitle = "";
	/**
	 * Static, so a failed lookup leaves the title from an earlier instance in place.
	 */
	private static String notifyRingtoneTitle = "";

	private EditText warnTimeEdit, time1Edit, time2Edit, addressEdit, portEdit,
			loginEdit, passwdEdit, commandEdit;

	/**
	 * Working copy of the router fields for the selected protocol: loadProtocolSettings fills it
	 * from the preferences, and saveProtocolSettings refills it from the edits.
	 */
	private String routerAddress, routerLogin = "admin", routerPasswd = "admin",
			routerCommand;
	/**
	 * Keeps its last value when the port text cannot be parsed.
	 */
	private int  routerPort;

	private RadioButton telnetRadio, sshRadio;

	private TextView warnTimeLabel, warningText;

	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured once here; onCreateView, the menu and both ringtone listeners use this
		// reference.
		activity = getActivity();
		setHasOptionsMenu(true);
		// Field values survive re-creation of the activity, but onCreateView still runs again and
		// rebinds every view.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = activity.getBaseContext();
		Bundle args = getArguments();
		// The field default of 3 is always overwritten here. Any value other than 1 to 4 adds no
		// section, and onPause then only commits an empty edit. A fragment created without arguments
		// fails here, since getArguments() returns null.
		prefScreen = args.getInt("prefScreen", 0);
		// The same file that onPause and the router helpers write to.
		prefs = context.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);

		rootView = inflater.inflate(R.layout.fragment_subsettings, container,
				false);

		LinearLayout llSection = (LinearLayout) rootView
				.findViewById(R.id.llInSetting);

		switch (prefScreen) {
			case 1:
				// The parent is passed only for layout params; the view is attached by addView at
				// the end of the case.
				currentView = inflater.inflate(R.layout.fragment_pref_notify,
						llSection, false);

				captchaCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.llCaptcha);
				vibraCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.llVibra);
				ringtonePref = (KwPreferenceScreen) currentView
						.findViewById(R.id.llSound);

				// The state is set before the listener is attached, so no callback fires; the
				// dependent rows are enabled explicitly below instead.
				captchaCheck.setChecked(AeroService.notifyCaptcha);
				captchaCheck
						.setOnCheckedChangeListener(notifyCheckListener);

				Uri ringUri;
				// RingtoneManager.getRingtone can return null for an unusable URI; getTitle then
				// throws, the catch logs it, and the earlier title stays.
				if (AeroService.ringtoneUri != null) {
					ringUri = Uri.parse(AeroService.ringtoneUri);
					final Ringtone ringtone = RingtoneManager.getRingtone(
							context, ringUri);
					try {
						notifyRingtoneTitle = ringtone.getTitle(context);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else
					notifyRingtoneTitle = getString(R.string.silent);
				// A null URI means no sound, so it is shown as "silent" and onPause stores it as "".
				ringtonePref.setSummary(notifyRingtoneTitle);
				ringtonePref.setOnClickListener(notifyRingtoneListener);

				vibraCheck.setChecked(AeroService.notifyVibrate);

				// Reads back the state just set, so sound and vibrate start enabled only when
				// notifications are on.
				boolean enableNotifyWarnings = captchaCheck.getChecked();
				ringtonePref.setEnabled(enableNotifyWarnings);
				vibraCheck.setEnabled(enableNotifyWarnings);

				llSection.addView(currentView);
				break;
			case 2:
				currentView = inflater.inflate(R.layout.fragment_pref_scheduler,
						llSection, false);

				schedulerCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.llScheduler);
				time1Edit = (EditText) currentView.findViewById(R.id.edTime1);
				time2Edit = (EditText) currentView.findViewById(R.id.edTime2);
				schedulerToastCheck = (KwCheckBoxPreference) currentView.findViewById(R.id.llSchedulerToast);
				warningText = (TextView) currentView.findViewById(R.id.tvWarning);

				// Set before attaching the listener, as on screen 1.
				schedulerCheck.setChecked(AeroService.schedulerOn);
				schedulerCheck.setOnCheckedChangeListener(schedulerCheckListener);

				schedulerToastCheck.setChecked(AeroService.schedToast);

				// Concatenation turns the stored int into text, for example 30 becomes "30";
				// onPause parses it back.
				time1Edit.setText("" + AeroService.schedOffMinutes);
				time1Edit.setOnEditorActionListener(editorActionListener);
				// Checks both fields on both focus gain and loss; it only marks errors, and the
				// real parse happens in onPause.
				time1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						validateTimeFields();
					}
				});

				time2Edit.setText("" + AeroService.schedOnMinutes);
				time2Edit.setOnEditorActionListener(editorActionListener);
				time2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						validateTimeFields();
					}
				});

				// warning text is shown on Lollipop and later
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
					warningText.setVisibility(View.VISIBLE);
				} else {
					warningText.setVisibility(View.GONE);
				}

				// The stored flag equals the check state set above, so the times and toast option
				// start greyed out when the scheduler is off.
				time2Edit.setEnabled(AeroService.schedulerOn);
				time1Edit.setEnabled(AeroService.schedulerOn);
				schedulerToastCheck.setEnabled(AeroService.schedulerOn);

				llSection.addView(currentView);
				break;
			case 3:
				currentView = inflater.inflate(R.layout.fragment_pref_warnings,
						llSection, false);

				warningsCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.llWarnings);
				vibraCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.llVibra);
				ringtonePref = (KwPreferenceScreen) currentView
						.findViewById(R.id.llSound);
				warnTimeEdit = (EditText) currentView.findViewById(R.id.edTime);
				warnTimeLabel = (TextView) currentView.findViewById(R.id.tvTime);

				// Listener attached after the initial state for the same reason as screen 1.
				warningsCheck.setChecked(AeroService.warnEnabled);
				warningsCheck
						.setOnCheckedChangeListener(warningsCheckListener);

				warnTimeEdit.setText("" + AeroService.warnMinutes);

				// Same lookup as the notification sound; a failure leaves warnRingtoneTitle at its
				// previous value.
				if (AeroService.warnRingtoneUri != null) {
					ringUri = Uri.parse(AeroService.warnRingtoneUri);
					final Ringtone ringtone = RingtoneManager.getRingtone(
							context, ringUri);
					try {
						warnRingtoneTitle = ringtone.getTitle(context);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else
					warnRingtoneTitle = getString(R.string.silent);
				ringtonePref.setSummary(warnRingtoneTitle);
				ringtonePref.setOnClickListener(warnRingtoneListener);

				vibraCheck.setChecked(AeroService.warnVibrate);

				// All four controls follow the warnings switch, matching warningsCheckListener.
				boolean enableWarnings = warningsCheck.getChecked();
				ringtonePref.setEnabled(enableWarnings);
				vibraCheck.setEnabled(enableWarnings);
				warnTimeEdit.setEnabled(enableWarnings);
				warnTimeLabel.setEnabled(enableWarnings);

				llSection.addView(currentView);
				break;
			case 4:
				currentView = inflater.inflate(R.layout.fragment_pref_restart,
						llSection, false);

				restartCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.cbRestart);
				restartRemoteCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.cbRestartRemote);
				restartRouterCheck = (KwCheckBoxPreference) currentView
						.findViewById(R.id.cbRestartRouter);
				warningText = (TextView) currentView.findViewById(R.id.tvWarning);

				restartCheck.setChecked(AeroService.autoReconnect);
				restartRemoteCheck.setChecked(AeroService.checkTraffic);

				// Restart routers current disabled
				LinearLayout llPrefRestart = (LinearLayout) currentView.findViewById(R.id.llPrefRestart);
				// The hidden checkbox still gets the stored value, so onPause writes AeroService.restartRouter
				// back unchanged.
				llPrefRestart.setVisibility(View.GONE);
				restartRouterCheck.setVisibility(View.GONE);
				restartRouterCheck.setChecked(AeroService.restartRouter);

				telnetRadio = (RadioButton) currentView
						.findViewById(R.id.radioTelnet);
				sshRadio = (RadioButton) currentView.findViewById(R.id.radioSsh);
				addressEdit = (EditText) currentView.findViewById(R.id.edAdres);
				portEdit = (EditText) currentView.findViewById(R.id.edPort);
				loginEdit = (EditText) currentView.findViewById(R.id.edLogin);
				passwdEdit = (EditText) currentView.findViewById(R.id.edPasswd);
				commandEdit = (EditText) currentView.findViewById(R.id.edCommand);

				// The tags equal protocol numbers 0 and 1, but the protocol listener switches on
				// view id and never reads them.
				telnetRadio.setTag(0);
				sshRadio.setTag(1);

				// Reset before loading so that a protocol with nothing stored falls back to these
				// values, not to values left from an earlier visit.
				routerAddress = "192.168.0.1";
				routerPort = 23;
				routerLogin = "admin";
				routerPasswd = "admin";
				routerCommand = "reboot";

				// The protocol listeners are attached after this first check, so opening the screen
				// saves no empty fields over the other protocol's stored ones.
				if (AeroService.routerProtocol == 0) {
					telnetRadio.setChecked(true);
				} else {
					sshRadio.setChecked(true);
				}
				telnetRadio.setOnCheckedChangeListener(protocolChangeListener);
				sshRadio.setOnCheckedChangeListener(protocolChangeListener);

				// For any protocol value other than 0 or 1 nothing is loaded, so the edits show
				// the values set above while the SSH radio is checked.
				loadProtocolSettings(AeroService.routerProtocol);

				// warning text is shown on Lollipop and later
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
					warningText.setVisibility(View.VISIBLE);
				} else {
					warningText.setVisibility(View.GONE);
				}

				llSection.addView(currentView);
				break;

		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the settings menu whose close action is handled below.
		activity.getMenuInflater().inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_close:
				// Hiding the keyboard needs the focused view's window token; the null check skips
				// this when nothing has focus.
				if (activity.getCurrentFocus() != null) {
					((InputMethodManager) context.getSystemService(
							Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getActivity().getCurrentFocus()
									.getWindowToken(), 0);
				}
				// Nothing is saved here; saving happens in onPause.
				activity.getFragmentManager().popBackStack();
				return true;
			case android.R.id.home:
				// Pops the same way as close but leaves the keyboard as it is.
				getFragmentManager().popBackStack();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Collects the chosen screen's writes for one commit at the end; screen 4's router fields
		// go through their own editor in saveProtocolSettings.
		Editor prefsEditor = prefs.edit();

		switch (prefScreen) {
			case 1:
				AeroService.notifyCaptcha = captchaCheck.getChecked();
				AeroService.notifyVibrate = vibraCheck.getChecked();
				prefsEditor.putBoolean("prefNotify", captchaCheck.getChecked());
				prefsEditor.putBoolean("prefNotifyVibrate", vibraCheck.getChecked());
				// Written as true whatever the controls show; silence is carried instead by an
				// empty prefRingtone.
				prefsEditor.putBoolean("prefNotifySound", true);
				// The URI is taken from AeroService.ringtoneUri at pause time, not from any
				// control, and null is stored as the empty string.
				if (AeroService.ringtoneUri != null)
					prefsEditor.putString("prefRingtone", AeroService.ringtoneUri);
				else
					prefsEditor.putString("prefRingtone", "");
				break;
			case 2:
				AeroService.schedulerOn = schedulerCheck.getChecked();
				prefsEditor.putBoolean("prefSched", AeroService.schedulerOn);

				// For text such as "" or "12a", parseInt throws, the field is marked, and the
				// previous value, say 30, is still written under prefSchedTime1.
				try {
					AeroService.schedOffMinutes = Integer.parseInt(time1Edit.getText().toString());
				} catch (Exception e) {
					time1Edit.setError(getString(R.string.err_incorrect_value));
				}
				prefsEditor.putInt("prefSchedTime1", AeroService.schedOffMinutes);

				try {
					AeroService.schedOnMinutes = Integer.parseInt(time2Edit.getText().toString());
				} catch (Exception e) {
					time2Edit.setError(getString(R.string.err_incorrect_value));
				}
				prefsEditor.putInt("prefSchedTime2", AeroService.schedOnMinutes);

				AeroService.schedToast = schedulerToastCheck.getChecked();
				prefsEditor.putBoolean("prefSchedToast", AeroService.schedToast);

				// Scheduling starts only when the scheduler is on, but the broadcast below is sent
				// whether it is on or off.
				if (AeroService.schedulerOn)
					SchedulerHelper.schedule(AeroService.appContext);
				// Explicit intent to SchedulerWidgetProvider carrying the SCHED_SWITCH action.
				Intent schedIntent = new Intent(context, SchedulerWidgetProvider.class);
				schedIntent.setAction("com.talvevia.aeroconn.SCHED_SWITCH");
				context.sendBroadcast(schedIntent);

				break;
			case 3:
				AeroService.warnEnabled = warningsCheck.getChecked();
				// As with the scheduler times, bad text keeps the old warnMinutes, and that value
				// is then written.
				try {
					AeroService.warnMinutes = Integer.parseInt(warnTimeEdit.getText().toString());
				} catch (Exception e) {
					warnTimeEdit.setError(getString(R.string.err_incorrect_value));
				}
				AeroService.warnVibrate = vibraCheck.getChecked();
				prefsEditor.putBoolean("prefWarning", warningsCheck.getChecked());
				prefsEditor.putInt("prefWarnTime", AeroService.warnMinutes);
				prefsEditor.putBoolean("prefWarnVibrate", vibraCheck.getChecked());
				if (AeroService.warnRingtoneUri != null)
					prefsEditor.putString("prefWarnRing", AeroService.warnRingtoneUri);
				else
					prefsEditor.putString("prefWarnRing", "");
				break;
			case 4:
				AeroService.autoReconnect = restartCheck.getChecked();
				prefsEditor.putBoolean("prefRestart", AeroService.autoReconnect);
				AeroService.checkTraffic = restartRemoteCheck
						.getChecked();
				prefsEditor.putBoolean("prefRestartR", AeroService.checkTraffic);
				// The router checkbox is hidden, so this copies back the value onCreateView loaded
				// into it.
				AeroService.restartRouter = restartRouterCheck.getChecked();
				prefsEditor.putBoolean("prefRRouter", AeroService.restartRouter);
				// The radio listener may have changed routerProtocol while the screen was open, so
				// this stores the choice current at pause time.
				prefsEditor.putInt("prefRouterType", AeroService.routerProtocol);

				// Stores the edits under the current protocol's keys and commits them separately,
				// before the main editor's commit below.
				saveProtocolSettings(AeroService.routerProtocol);

				break;
		}

		// commit writes synchronously, so the values are on disk before super.onPause() runs.
		prefsEditor.commit();
		super.onPause();
	}

	/**
	 * Reads the five router settings for protocol 0 (prefRR keys) or 1 (prefRS keys). The string
	 * defaults are the current field values, so switching to an SSH entry that was never saved
	 * copies over the Telnet address, login, password and command, while the port falls back to
	 * 22.
	 */
	private void loadProtocolSettings(int protocol) {

		switch (protocol) {
			case 0:
				routerAddress = prefs.getString("prefRRAdres", routerAddress);
				// The port default is fixed at 23 and is not taken from routerPort.
				routerPort = prefs.getInt("prefRRPort", 23);
				routerLogin = prefs.getString("prefRRLogin", routerLogin);
				routerPasswd = prefs.getString("prefRRPasswd", routerPasswd);
				routerCommand = prefs.getString("prefRRCmd", routerCommand);
				break;
			case 1:
				routerAddress = prefs.getString("prefRSAdres", routerAddress);
				routerPort = prefs.getInt("prefRSPort", 22);
				routerLogin = prefs.getString("prefRSLogin", routerLogin);
				routerPasswd = prefs.getString("prefRSPasswd", routerPasswd);
				routerCommand = prefs.getString("prefRSCmd", routerCommand);
				break;
		}

		// Runs after either branch, or after none for other values, so the edits always show the
		// working copy.
		addressEdit.setText(routerAddress);
		portEdit.setText("" + routerPort);
		loginEdit.setText(routerLogin);
		passwdEdit.setText(routerPasswd);
		commandEdit.setText(routerCommand);

	}

	/**
	 * Copies the edits into the working copy and writes it under the given protocol's keys with an
	 * immediate commit. The protocol listener passes the protocol opposite the button just
	 * checked, which is the one the edits still show.
	 */
	private void saveProtocolSettings(int protocol) {
		Editor prefsEditor = prefs.edit();

		routerAddress = addressEdit.getText().toString();
		try {
			// Text such as "abc" keeps the previous routerPort, so 23 would be stored again.
			routerPort = Integer.parseInt(portEdit.getText().toString());
		} catch (Exception e) {
		}
		routerLogin = loginEdit.getText().toString();
		routerPasswd = passwdEdit.getText().toString();
		routerCommand = commandEdit.getText().toString();

		switch (protocol) {
			case 0:
				prefsEditor.putString("prefRRAdres", routerAddress);
				prefsEditor.putInt("prefRRPort", routerPort);
				prefsEditor.putString("prefRRLogin", routerLogin);
				prefsEditor.putString("prefRRPasswd", routerPasswd);
				prefsEditor.putString("prefRRCmd", routerCommand);
				break;
			case 1:
				prefsEditor.putString("prefRSAdres", routerAddress);
				prefsEditor.putInt("prefRSPort", routerPort);
				prefsEditor.putString("prefRSLogin", routerLogin);
				prefsEditor.putString("prefRSPasswd", routerPasswd);
				prefsEditor.putString("prefRSCmd", routerCommand);
				break;
		}

		prefsEditor.commit();
	}

	/**
	 * The edit fields always show the protocol in AeroService.routerProtocol. When the selection
	 * changes, they still hold the outgoing protocol's values. Those values are saved under the
	 * old protocol before routerProtocol changes and the new protocol is loaded. Reversing this order
	 * would overwrite the fields before they were stored.
	 */
	private CompoundButton.OnCheckedChangeListener protocolChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// If the other button is unchecked in the process, that call has isChecked false and
			// does nothing, so each swap saves and loads once.
			if (isChecked) {
				switch (buttonView.getId()) {
					case R.id.radioTelnet:
						// for Telnet
						saveProtocolSettings(1);
						// The change reaches AeroService at once but reaches the preference file
						// only in onPause.
						AeroService.routerProtocol = 0;
						break;
					case R.id.radioSsh:
						// Ssh
						saveProtocolSettings(0);
						AeroService.routerProtocol = 1;
						break;
				}
				loadProtocolSettings(AeroService.routerProtocol);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener notifyCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Used only on screen 1: the sound and vibrate rows follow the notification switch.
			vibraCheck.setEnabled(isChecked);
			ringtonePref.setEnabled(isChecked);
		}
	};

	public OnClickListener notifyRingtoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the system picker for notification sounds and preselects the current URI, or
			// none when it is null.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.title_dialog_ringtone));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			Uri ringtone = null;
			if (AeroService.ringtoneUri != null)
				ringtone = Uri.parse(AeroService.ringtoneUri);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
			// Started from the activity with request code 5, so the result goes to the activity's
			// onActivityResult rather than to this fragment.
			activity.startActivityForResult(intent, 5);

		}
	};

	private CompoundButton.OnCheckedChangeListener warningsCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Takes the state from the preference widget instead of the callback argument.
			isChecked = warningsCheck.getChecked();
			ringtonePref.setEnabled(isChecked);
			vibraCheck.setEnabled(isChecked);
			warnTimeEdit.setEnabled(isChecked);
			warnTimeLabel.setEnabled(isChecked);
		}
	};

	public OnClickListener warnRingtoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.title_dialog_ringtone));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			Uri ringtone = null;
			if (AeroService.warnRingtoneUri != null)
				ringtone = Uri.parse(AeroService.warnRingtoneUri);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
			// Request code 6 sets this pick apart from the notification sound pick, which uses 5.
			activity.startActivityForResult(intent, 6);

		}
	};

	/**
	 * Shared by both scheduler time fields.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Clears the mark set by validateTimeFields or onPause. Returning false leaves the editor's
			// default action to run.
			v.setError(null);
			return false;
		}
	};

	private CompoundButton.OnCheckedChangeListener schedulerCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Screen 2 only; these are the same controls onCreateView greys out when the scheduler
			// is off.
			time2Edit.setEnabled(isChecked);
			time1Edit.setEnabled(isChecked);
			schedulerToastCheck.setEnabled(isChecked);
		}
	};

	/**
	 * Only sets errors and never clears them or stores values. It runs on both focus gain and
	 * focus loss, and onPause parses the fields again on save.
	 */
	private void validateTimeFields() {
		// mark time fields that don't hold a number
		try {
			Integer.parseInt(time1Edit.getText().toString());
		} catch (Exception e) {
			time1Edit.setError(getString(R.string.err_incorrect_value));
		}

		try {
			Integer.parseInt(time2Edit.getText().toString());
		} catch (Exception e) {
			time2Edit.setError(getString(R.string.err_incorrect_value));
		}

	}

}
