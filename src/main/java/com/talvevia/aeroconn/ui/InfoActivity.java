package com.talvevia.aeroconn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talvevia.aeroconn.AeroService;
import com.talvevia.aeroconn.R;
import com.talvevia.aeroconn.SshRunner;

// InfoActivity is the activity holding the swipe views (pages)
public class InfoActivity extends Activity {
	static ViewPager pager;
	/**
	 * Static, so code outside the activity can check visibility. It is set in onResume and cleared
	 * in onPause.
	 */
	public static boolean resumed = false;		// true while the activity is in front
	static int lastPage = 0;					// when activity is opened initially, this shows the last active page 
	private SharedPreferences prefs;			// used to store and retreive data
	private SharedPreferences.Editor prefsEditor;	// used to store and retreive data
	/**
	 * Holds this activity; onCreate also hands it to AeroService.context.
	 */
	private static Context appContext;
	private InfoPagerAdapter pagerAdapter;
	// for the router
	static String routerHost = "127.0.0.1";
	static int routerPort = 22;
	static String routerUser = "admin";
	static String routerPassword = "admin";
	static String routerCommand = "ls";
	// rate dialog
	private long launchCount;
	private boolean rateDontShow;
	// for the ad
	private static AdView adView;
	private static LinearLayout adContainer;
	public static LinearLayout adParent;
	public static AdRequest adRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra tells the service that it was started from this activity.
		if (!AeroService.running) {
			Intent serviceIntent = new Intent(this, AeroService.class);
			serviceIntent.putExtra("isActivity", true);
			startService(serviceIntent);
		}
		// get and edit prefs, storing default data if first time
		appContext = this;
		final String keyBoot = "timeBoot";
		final String keyStart = "timeStart";
		prefs = appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		AeroService.context = appContext;
		AeroService.appContext = getApplicationContext();
		// Auto-reconnect defaults to on when the preference has never been set.
		AeroService.autoReconnect = prefs.getBoolean("prefRestart", true);
		// Counted on every onCreate, including recreations after configuration changes, and
		// persisted by the commit below.
		launchCount = prefs.getLong("launchCount", 0) + 1;
		prefsEditor.putLong("launchCount", launchCount);
		// set the time of boot
		long timeBoot = prefs.getLong(keyBoot, 0);
		// A stored boot time below 10 counts as unset (0 when the key is missing), so the first
		// launch records the current time and later launches keep that value.
		if (timeBoot < 10) { 
			timeBoot = System.currentTimeMillis();
			prefsEditor.putLong(keyBoot, timeBoot);
		}
		// set start time
		AeroService.startTime = prefs.getLong(keyStart, 0);
		// This runs before the start-time default below, so on a first launch the stored start
		// time is still 0, which passes this check and loads stats.
		if (AeroService.startTime<=timeBoot) {
			AeroService.loadStats();
		}
		if (AeroService.startTime < 10) {
			AeroService.startTime = timeBoot;
			prefsEditor.putLong(keyStart, AeroService.startTime);
		}
		// commit writes synchronously, so the launch count and both times are stored before the
		// counters below are read.
		prefsEditor.commit();
		AeroService.baseTotalRx = prefs.getLong("totalrx", 0);
		AeroService.baseTotalTx = prefs.getLong("totaltx", 0);
		AeroService.baseMobileRx = prefs.getLong("mobilerx", 0);
		AeroService.baseMobileTx = prefs.getLong("mobiletx", 0);
		rateDontShow = prefs.getBoolean("rateDontShow", false);
		// on the first launch, broadcast the home intent
		if (launchCount < 2) sendBroadcast(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		// setup the content
		setContentView(R.layout.activity_info);
		adParent = (LinearLayout) findViewById(R.id.llAdsPar);
		adContainer = (LinearLayout) findViewById(R.id.llAds);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adContainer.addView(adView);
		// general ad request
		adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.build();
		adView.loadAd(adRequest);
		// set the adapter
	    pager = (ViewPager) findViewById (R.id.pager);
	    final FragmentManager fragmentManager = getFragmentManager();
	    pagerAdapter = new InfoPagerAdapter(fragmentManager);
	    pager.setAdapter(pagerAdapter);
	    pager.setOnPageChangeListener(pageChangeListener);
	    // open the last page
	    lastPage = prefs.getInt("lastPage", 0);
	    // Restores the page that onPause saved, defaulting to the first page.
	    pager.setCurrentItem(lastPage, true);
	}
	

	// a very basic adapter to handle swiping between pages
	public class InfoPagerAdapter extends FragmentPagerAdapter{
	    public InfoPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    // returns the fragment for the given page
	    @Override
	    public Fragment getItem(int i) {
	        // Positions other than 0 and 1 fall back to WebFragment. The mapping must stay in step
	        // with the page count of 2.
	        Fragment fragment = new WebFragment();
	        switch (i) {
	        	case 0:
		    		fragment = new WebFragment();
		    		break;
	        	case 1:
		    		fragment = new TrafficFragment();
		    		break;
	        }
	        return fragment;
	    }
	    // returns the number of pages
	    @Override
	    public int getCount() {
	    	/* there are 2 pages:
	    	 * 1. web
	    	 * 2. traffic */
	        return 2;
	    }
	}
	
	
	// for setting the page and turning on/off refresh
	@Override
	public void onResume() {
		resumed = true;
		super.onResume();
	}
	
	
	// for setting the page and turning on/off refresh
	@Override
	public void onPause() {
		resumed = false;
		// The page saved here is the one onCreate restores on the next launch.
		final int  pg = pager.getCurrentItem();
		prefsEditor.putInt("lastPage", pg);
		prefsEditor.commit();
		super.onPause();
	}
	

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.info, menu);
		// Share and rate are promoted only if the user has not dismissed rating and this is at
		// least the 21st launch. The count comes from the field, so "later" takes effect only
		// after the activity is recreated.
		if (rateDontShow!=true) 
			if (launchCount>20) {
				MenuItem menuItem1 = menu.findItem(R.id.action_share);
				MenuItem menuItem2 = menu.findItem(R.id.action_rate);
				// setShowAsAction needs API 11; on older devices the rate item is still made
				// visible, just without action bar placement.
				if (Build.VERSION.SDK_INT>10) {
					menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				menuItem2.setVisible(true);
			}
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_settings:
	        	startActivity(new Intent(this, SettingsActivity.class));
	            return true;
	        case R.id.action_refresh:
	        	WebFragment.showLoading();
	            return true;
	        case R.id.action_share:
	        	// launch the share chooser
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.ref_subject));
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, appContext.getString(R.string.ref_text));
	        	shareIntent.setType("text/plain");
	        	appContext.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.title_dialog_share)));
	            return true;
	        case R.id.action_rate:
	        	showRateDialog();
	            return true;
	        case R.id.action_router:
	        	// connect to the router and run the command
	    		SshRunner ssh = new SshRunner();
	    		ssh.runCommand(routerHost,routerPort,routerUser,routerPassword,routerCommand);
	    		// refresh the display
	    		Time time = new Time();
	    		time.set(AeroService.startTime);
	    		// The date format gives day/month hour:minute, e.g. "05/03 14:07". timeView
	    		// is static, so it must already exist when this runs.
	    		TrafficFragment.timeView.setText(time.format("%d/%m %H:%M"));
	            return true;
	        case R.id.action_reconnect:
	        	// reconnect
	        	AeroService.reconnect();
	        	return true;
	        case R.id.action_countnow:
	    		AeroService.resetStats();
	    		// show the counting start date and time
	    		Time timeCountnow = new Time();
	    		timeCountnow.set(AeroService.startTime);
	    		TrafficFragment.timeView.setText(timeCountnow.format("%d/%m %H:%M"));
	    		// show the elapsed time since counting started
	    		long currentTime = System.currentTimeMillis();
	    		long timeVal; 
	    		if (appContext.getString(R.string.netstate_none).equals(AeroService.netInfo.typeName))
	    			timeVal = AeroService.timeSaved; 
	    		else
	    			timeVal = currentTime - AeroService.sessionStart + AeroService.timeSaved;
	    		// formatElapsedTime takes seconds. For example, 65000 ms becomes 65 s and is shown
	    		// as "01:05".
	    		String elapsed = DateUtils.formatElapsedTime(timeVal / 1000); 
	    		TrafficFragment.elapsedView.setText(elapsed);
	        	return true;
	        case R.id.action_countboot:
	        	AeroService.loadStats();
	    		// show the counting start date and time
	    		Time timeCountboot = new Time();
	    		timeCountboot.set(AeroService.startTime);
	    		TrafficFragment.timeView.setText(timeCountboot.format("%d/%m %H:%M"));
	    		// show the elapsed time since counting started
	    		currentTime = System.currentTimeMillis();
	    		if (appContext.getString(R.string.netstate_none).equals(AeroService.netInfo.typeName))
	    			timeVal = AeroService.timeSaved; 
	    		else
	    			timeVal = currentTime - AeroService.sessionStart + AeroService.timeSaved;
	    		elapsed = DateUtils.formatElapsedTime(timeVal / 1000); 
	    		TrafficFragment.elapsedView.setText(elapsed);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	

	// page change listener; currently does nothing
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    
	    }
	    @Override
	    public void onPageScrollStateChanged(int state) {
	    
	    }
	    @Override
	    public void onPageSelected(int position) {
	    	switch (position) {
	    		case 0:
	                break;
	    		case 1:
	            	break;
	    	}
	    }
	};
	

	/**
	 * Static, so it can be called without an activity instance. The ad request is built even
	 * before onCreate has created the view; the view is only used once it exists.
	 */
	public static void loadAd() {
        adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .build();
        if (adView!=null) adView.loadAd(adRequest);
	}

	
	private void showRateDialog() {
	    AlertDialog dialog = new AlertDialog.Builder(this).create();
	    dialog.setTitle(getString(R.string.title_dialog_rate));
	    dialog.setMessage(getString(R.string.rate_text));

	    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_rate_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName());
				final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				appContext.startActivity(goToMarket);
	            // Each button writes its choice with a synchronous commit.
	            if (prefsEditor!=null) {
	            	prefsEditor.putBoolean("rateDontShow", true);
	            	prefsEditor.commit();
	            }
			}
	    });
	    
	    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btn_rate_later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            if (prefsEditor!=null) {
	            	// Resetting the stored count to 0 hides the promoted rate items for another 21
	            	// launches.
	            	prefsEditor.putLong("launchCount", 0);
	            	prefsEditor.commit();
	            }
			}
	    });
	    
	    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_rate_never), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            if (prefsEditor!=null) {
	            	// "Never" stores the same flag as rating, so both choices stop the rate item
	            	// from being promoted.
	            	prefsEditor.putBoolean("rateDontShow", true);
	            	prefsEditor.commit();
	            }
			}
	    });
	    dialog.show();
	}
	
}
