/*
 * Settings screen whose fragment loads the stored preferences and lets the user change widget
 * transparency, gain-bar color, counter type and service options, then writes them back when it
 * pauses. The static fields activity, appContext and prefs are set in the activity's onCreate and
 * shared with the nested fragment and its listeners, so the activity has to be created before the
 * fragment uses them. Sub-screens open as SubSettingsFragment instances on the back stack.
 * Ringtone picks return through onActivityResult, which stores the URI in AeroService and updates
 * a summary. onPause saves the values, asks AeroService to reload and redraws the home-screen
 * widget through RemoteViews.
 */
package com.talvevia.aeroconn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.kw.ui.KwCheckBoxPreference;
import com.kw.ui.KwPreferenceScreen;
import com.talvevia.aeroconn.AeroService;
import com.talvevia.aeroconn.AeroWidgetProvider;
import com.talvevia.aeroconn.R;
import com.talvevia.aeroconn.colorpicker.ColorPickerView;
import com.talvevia.aeroconn.netinfo.AppVersion;
import com.talvevia.aeroconn.netinfo.PrefsLoader;

public class SettingsActivity extends Activity {

	
	private String ringtone2Title; 
	/**
	 * Reassigned in SettingsFragment.onCreate. openUrl and the fragment's menu handling start
	 * activities and finish through it.
	 */
	public static Activity activity;
	private static SharedPreferences prefs;
	private static Context appContext;
	private static String ringtone1Title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		appContext = this;
		// The same private preferences file is opened again in the fragment's onPause before
		// saving.
		prefs = activity.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE); 
		
		setContentView(R.layout.activity_settings);
		// Adds the fragment only on first creation. After recreation the FragmentManager restores
		// it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.add(R.id.container, new SettingsFragment())
				.commit();
		}
	} 

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything. The fragment inflates the menu itself through
		// setHasOptionsMenu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	} 


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Uri uri;
		// Request codes 5 and 6 tell the two ringtone pickers apart. Both require RESULT_OK, so a
		// cancelled picker leaves the earlier value. A null picked URI means silent: the URI is
		// cleared and the summary shows the silent string.
		if (resultCode == RESULT_OK && requestCode == 5 ) {
			uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			
			if (uri != null) {
				AeroService.ringtoneUri = uri.toString();
				// The title is looked up from RingtoneManager only for display in the summary.
				ringtone1Title = RingtoneManager.getRingtone(this, uri).getTitle(this);
			} else {
				AeroService.ringtoneUri = null;
				ringtone1Title = getString(R.string.silent);
			}
			SubSettingsFragment.ringtonePref.setSummary(ringtone1Title);
		}
		if (resultCode == RESULT_OK && requestCode == 6 ) {
			uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			
			if (uri != null) {
				AeroService.warnRingtoneUri = uri.toString();
				ringtone2Title = RingtoneManager.getRingtone(this, uri).getTitle(this);
			} else {
				AeroService.warnRingtoneUri = null;
				ringtone2Title = getString(R.string.silent);
			}
			SubSettingsFragment.ringtonePref.setSummary(ringtone2Title);
		}
	}
	
	/**
	 * Main settings page. It reads preferences into fields when its view is created and on each
	 * resume, and saves them in onPause.
	 */
	public static class SettingsFragment extends Fragment {

		public int customColor = Color.RED;
		/**
		 * The tag is the Integer set in onCreateView. Tapping the captcha entry (tag 1) creates a
		 * SubSettingsFragment with prefScreen=1. replace plus addToBackStack lets back or the home
		 * item return here. The four animations cover enter, exit, pop-enter and pop-exit.
		 */
		private View.OnClickListener prefScreenClickListener = new View.OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	int prefScreen = (Integer) v.getTag();
																	Bundle bndlargs = new Bundle();
																	bndlargs.putInt("prefScreen", prefScreen);
																	Fragment newFragment = new SubSettingsFragment();
																    newFragment.setArguments(bndlargs);
																    
																    activity.getFragmentManager().beginTransaction()
																    	.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast, R.anim.slide_in_right_fast, R.anim.slide_out_right_fast)
																    	.addToBackStack("aeroconn")
																    	.replace(R.id.container, newFragment)
												            			.commit();
																}
															};
		private KwPreferenceScreen captchaScreen,restartScreen;
		private KwCheckBoxPreference haveAeroCheckbox;
		LinearLayout counterLayout;
		/**
		 * Copies the checkbox into AeroService.checkEnabled at once and shows or hides the captcha
		 * and restart entries. Saving to preferences happens in onPause.
		 */
		private CompoundButton.OnCheckedChangeListener haveAeroCheckedListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AeroService.checkEnabled = isChecked;
				if (isChecked) {
					setCaptchaRestartVisibility(View.VISIBLE);
				} else {
					setCaptchaRestartVisibility(View.GONE);
				}
			}
		};

		private PlusOneButton plusOneButton;

		private TextView bkgLabel; 
		public RadioButton gainRadioBlue;
		public RadioButton gainRadioGreen;
		public RadioButton gainRadioCustom;
		private SeekBar bkgSeekBar;
		/**
		 * 0 blue, 1 green, 2 custom. It is set from the radios in onPause.
		 */
		private int widgetGain;
		/**
		 * Opacity 0..255 of the widget background. The seek bar shows its inverse, 255 minus this
		 * value.
		 */
		private int widgetBkgAlpha;


		private String mailAddress=""; 
		
		/**
		 * Opens a share chooser with the recipient and a subject equal to the app name.
		 */
		private View.OnClickListener mailClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		emailIntent.setType("plain/text");
	    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailAddress });
	    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name)); 
	    		startActivity(Intent.createChooser(emailIntent, appContext.getString(R.string.title_dialog_mail)));
			}
		};
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = getActivity();
			setHasOptionsMenu(true);
			// The fragment instance and its fields survive configuration changes. Views are still
			// rebuilt in onCreateView.
			setRetainInstance(true);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Defaults: alpha 75, the yellow color resource as the custom color, and gain 1
			// (green). onResume reads the same keys again.
			PrefsLoader.loadPreferences(prefs);
			widgetBkgAlpha = prefs.getInt("prefWBkg", 75);
			customColor = prefs.getInt("prefWCColor",getResources().getColor(R.color.widget_gain_yellow));
			widgetGain = prefs.getInt("prefWGain",1);
			
			View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
			haveAeroCheckbox = (KwCheckBoxPreference)rootView.findViewById(R.id.llHaveAero);
			plusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);
			
			String lang = getString(R.string.lang);
			
			counterLayout = (LinearLayout) rootView.findViewById(R.id.llCounter);
			counterLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showCountTypeDialog();
				}
			});


			KwPreferenceScreen schedulerScreen
						=(KwPreferenceScreen)rootView.findViewById(R.id.llScheduler);
				// The tags 1 to 4 become the prefScreen argument in prefScreenClickListener.
				schedulerScreen.setTag(2);
				schedulerScreen.setOnClickListener(prefScreenClickListener);
			
			captchaScreen
						=(KwPreferenceScreen)rootView.findViewById(R.id.llCaptcha);
				captchaScreen.setTag(1);
				captchaScreen.setOnClickListener(prefScreenClickListener);
			KwPreferenceScreen warningScreen
						=(KwPreferenceScreen)rootView.findViewById(R.id.llWarning);
				warningScreen.setTag(3);
				warningScreen.setOnClickListener(prefScreenClickListener);
				// Hidden, though it still has a tag and a click listener.
				warningScreen.setVisibility(View.GONE);
			
			restartScreen=(KwPreferenceScreen)rootView.findViewById(R.id.llRestart);
				restartScreen.setTag(4);
				restartScreen.setOnClickListener(prefScreenClickListener);

			bkgLabel = (TextView) rootView.findViewById(R.id.tvSeekBkg);
			gainRadioBlue = (RadioButton) rootView.findViewById(R.id.radio0);
			gainRadioGreen = (RadioButton) rootView.findViewById(R.id.radio1);
			gainRadioCustom = (RadioButton) rootView.findViewById(R.id.radio2);
			bkgSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
			
			TextView tvAbout = (TextView) rootView.findViewById(R.id.tvAbout);
			TextView tvEmail = (TextView) rootView.findViewById(R.id.tvEmail);
			TextView tvWww = (TextView) rootView.findViewById(R.id.tvWww);
			TextView tvGVlink = (TextView) rootView.findViewById(R.id.tvGVlink);
			tvAbout.setText(new StringBuilder(getString(R.string.app_name)).append(" ").append(AppVersion.getVersion(activity)).append("\n").append(getString(R.string.about_copy)).toString());
			mailAddress="contact@mail.example"; 
			String httpAddress = "http://www.app.example";
			// English gets a language-specific path appended to the web address.
			if (lang.equals("en")) {
				httpAddress += "/en";
			}
			tvEmail.setText(mailAddress);
			tvWww.setText(httpAddress);
			tvEmail.setOnClickListener(mailClickListener);
			tvWww.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(v);
				}
			});
			tvGVlink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(v);
				}
			});
			Button fbLink = (Button) rootView.findViewById(R.id.button1);
			fbLink.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        		try {
		        			// Tries the app's own URI scheme and posts the same intent again after
		        			// 2000 ms on a Handler of the current thread. If startActivity throws,
		        			// for instance because no app handles the scheme, it falls back to the
		        			// web address from resources.
		        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
							startActivity(intent);
							new Handler().postDelayed(new Runnable() {
		                        
		                        @Override
		                        public void run() {
		                                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
										startActivity(intent1);
		                        }
		                }, 2000);
		        		} catch (Exception e) {
		        			String url = getString(R.string.url_fb);
		        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
		        		}
				}
			});
			
			// In Polish the checkbox is hidden and the check is forced on. Otherwise the stored
			// value is used, with false as the default.
			if (!lang.equals("pl")) {
				haveAeroCheckbox.setVisibility(View.VISIBLE);
			} else{
				haveAeroCheckbox.setVisibility(View.GONE);
				AeroService.checkEnabled = true;
			}

			if (haveAeroCheckbox.getVisibility() == View.VISIBLE) {
				AeroService.checkEnabled = prefs.getBoolean("prefHaveAero", false);
				haveAeroCheckbox.setOnCheckedChangeListener(haveAeroCheckedListener);
				haveAeroCheckbox.setChecked(AeroService.checkEnabled);
			}
			
			// Runs for both branches above, so the captcha and restart entries always match
			// checkEnabled when the view is built.
			if (AeroService.checkEnabled) {
				setCaptchaRestartVisibility(View.VISIBLE);
			} else {
				setCaptchaRestartVisibility(View.GONE);
			}
			
			// Hides the soft keyboard if any view currently has focus.
			if (getActivity().getCurrentFocus()!=null) {
				InputMethodManager imm = (InputMethodManager)appContext.getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
			
			return rootView;
		}
		
		/**
		 * Worked example for alpha 75: 100/255 × 75 ≈ 29.4, so the label reads 100 − 29.4 → 70%.
		 * The seek bar is set to 255 − 75 = 180. Dragging to progress p shows about p × 100/255
		 * percent and sets alpha to 255 − p.
		 */
		private void updateGainControls() {

			float max = 255f;
			float r = ((100f)/max);
			int threshold = (int)(100f-(r * widgetBkgAlpha));
			bkgLabel.setText(new StringBuilder(getString(R.string.setting_widget_bkg)).append(" ").append(threshold).append("%").toString());
			bkgSeekBar.setProgress(255-widgetBkgAlpha);
			bkgSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					float pf = 100f / 255f;
					bkgLabel.setText(new StringBuilder(getString(R.string.setting_widget_bkg)).append(" ").append((int)(progress * pf)).append("%").toString());
					widgetBkgAlpha = 255-progress;
				}
			});
			// A solid square of customColor with a 1 px black border, shown as the custom radio's
			// swatch.
			GradientDrawable gdCustom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { customColor, customColor });
			gdCustom.setStroke(1, Color.BLACK);
			int rdSize = appContext.getResources().getDimensionPixelSize(R.dimen.radio_drawable_size);
			gdCustom.setSize(rdSize, rdSize);
				// 0 blue, 1 green, 2 custom. Any other stored value leaves no radio checked.
				switch (widgetGain) {
				case 0:
					gainRadioBlue.setChecked(true);
					break;
				case 1:
					gainRadioGreen.setChecked(true);
					break;
				case 2:
					gainRadioCustom.setChecked(true);
					break;
				}
		        // The swatch sits above the custom radio's label.
		        gainRadioCustom.setCompoundDrawablesWithIntrinsicBounds(null, gdCustom, null, null);
		        gainRadioCustom.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
							// ColorPickerDialog calls this only on its positive button. The new
							// color updates the field and swatch but is stored only in onPause.
							ColorPickerView.OnColorChangedListener l = new ColorPickerView.OnColorChangedListener() {
							
							@Override
							public void onColorChanged(int color) {
								customColor = color;
								GradientDrawable gdCustom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { customColor, customColor });
								gdCustom.setStroke(1, Color.BLACK);
								int rdSize = appContext.getResources().getDimensionPixelSize(R.dimen.radio_drawable_size);
								gdCustom.setSize(rdSize, rdSize);
						        gainRadioCustom.setCompoundDrawablesWithIntrinsicBounds(null, gdCustom, null, null);
							}
						};
						
						ColorPickerDialog dialog = new ColorPickerDialog(appContext, l, customColor);
						dialog.getWindow().getAttributes().windowAnimations = R.style.DialogHorizAnimation;
						dialog.show();
					}
				});
				
				// The empty listener adds nothing. CompoundButton still checks the radio itself
				// when clicked.
				View.OnClickListener disabledRadioListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				};
			gainRadioBlue.setOnClickListener(disabledRadioListener);
			gainRadioGreen.setOnClickListener(disabledRadioListener);
		}

		@Override
		public void onResume() {
			super.onResume();
			PrefsLoader.loadPreferences(prefs);
			widgetBkgAlpha = prefs.getInt("prefWBkg", 75);
			customColor = prefs.getInt("prefWCColor",getResources().getColor(R.color.widget_gain_yellow));
			widgetGain = prefs.getInt("prefWGain",1);

			updateGainControls();
			// Set up each resume with the app's store page address and request code 0.
			plusOneButton.initialize("https://market.android.com/details?id=com.talvevia.aeroconn",0);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    	// Inflated through the static activity's inflater.
	    	SettingsActivity.activity.getMenuInflater().inflate(R.menu.settings, menu);
			super.onCreateOptionsMenu(menu, inflater); 
		}		
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			// Home pops the back stack, returning from a sub-screen.
			case android.R.id.home:
				getFragmentManager().popBackStack();
				return true;
    		case R.id.action_close:
    			// Closes the whole settings activity.
    			SettingsActivity.activity.finish();
    			return true;
    		}
            return super.onOptionsItemSelected(item);
		}
		
		@Override
		public void onPause() {
			prefs = appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
			SharedPreferences.Editor e= prefs.edit();
			// Saved only when the checkbox is shown. In Polish, prefHaveAero is left untouched.
			// Turning the check off also turns off the captcha notification and stores that.
			if (haveAeroCheckbox.getVisibility() == View.VISIBLE) {
				AeroService.checkEnabled = haveAeroCheckbox.getChecked();
				e.putBoolean("prefHaveAero", AeroService.checkEnabled);
				if (!AeroService.checkEnabled) {
					AeroService.notifyCaptcha = false;
					e.putBoolean("prefNotify", false);
				}
			}
			// Written as true on every pause, regardless of any other setting.
			e.putBoolean("prefNotifySound", true);
			
			// Stores whatever index the counter dialog last set, 0..3.
			e.putInt("prefCounterType", AeroService.counterType);
				e.putInt("prefWBkg", widgetBkgAlpha);
				int color = appContext.getResources().getColor(R.color.widget_gain_blue);
				widgetGain = 0;
				// Later checks override earlier ones. Blue stays only when neither green nor
				// "custom" is checked.
				if (gainRadioGreen.isChecked()) {
					widgetGain = 1;
					color =  appContext.getResources().getColor(R.color.widget_gain_green);
				}
				if (gainRadioCustom.isChecked()) {
					widgetGain = 2;
					color = customColor;
				}
				e.putInt("prefWGain", widgetGain);
				// prefWColor holds the color actually in use. prefWCColor keeps the custom color
				// even when it is not selected, so it comes back when custom is chosen again.
				e.putInt("prefWColor", color);
				e.putInt("prefWCColor", customColor);

			// commit() writes synchronously, so the values are stored before the service and
			// widget updates below run.
			e.commit();
			AeroService.getInstance().loadGainColor();
			RemoteViews views = new RemoteViews(appContext.getPackageName(),R.layout.widget_aero);
			// background alpha in the top byte over a fixed dark grey
			views.setInt(R.id.ll1, "setBackgroundColor", widgetBkgAlpha * 0x1000000 + 0x444444);
			// Redraws the gain bars into the same RemoteViews at the current signal level. The
			// string labels the caller.
			AeroService.getInstance().updateGainBars(views, AeroService.netInfo.signalLevel, "onPause()");
			Intent launchIntent = new Intent(appContext, InfoActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_NEW_TASK is needed because the widget launches InfoActivity from
			// outside any activity task. The request code and flags are both 0.
			views.setOnClickPendingIntent(R.id.ll1, PendingIntent.getActivity(appContext,0,launchIntent, 0));
			ComponentName widget = new ComponentName(appContext, AeroWidgetProvider.class);
			// Updating by ComponentName replaces the views of every widget instance of this
			// provider.
			AppWidgetManager.getInstance(appContext).updateAppWidget(widget, views);
			super.onPause();
		}

		private void showCountTypeDialog() {
			// The array order defines the counter codes: 0 none, 1 down, 2 up, 3 time.
			String[] types = new String[4];
			types[0] = getString(R.string.count_none);
			types[1] = getString(R.string.count_down);
			types[2] = getString(R.string.count_up);
			types[3] = getString(R.string.count_time);
			AlertDialog.Builder b = new AlertDialog.Builder(appContext);
			b.setTitle(getString(R.string.setting_countontop));
			// Cancel does nothing, so counterType keeps its previous value.
			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			// The index 0..3 is stored as AeroService.counterType. It is also the preselected
			// item, so it has to stay in that range.
			b.setSingleChoiceItems(types, AeroService.counterType, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AeroService.counterType = which;
					// Choosing "none" cancels the traffic notification right away.
					if (which == 0) {
						AeroService.cancelTrafficNotification();
					}
					dialog.dismiss();
				}
			});
			AlertDialog ad = b.create();
			ad.getWindow().getAttributes().windowAnimations = R.style.DialogHorizAnimation;
			ad.show();
		}

		/**
		 * Captcha and restart entries are always shown or hidden together.
		 */
		private void setCaptchaRestartVisibility(int visible) {
			captchaScreen.setVisibility(visible);
			restartScreen.setVisibility(visible);
		}

		public static void openUrl(View v) {
			// The view's own text is used as the address, so the text shown must be a complete
			// URL. It starts the activity through the static activity field.
			String url = ((TextView) v).getText().toString();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			SettingsActivity.activity.startActivity(intent);
		}

	}
	
}
