/*
 * Runs in the background and ties three jobs to shared static state: it loads portal pages through
 * a BrowserConnection whose results arrive in the static handler, tracks signal strength to redraw
 * the home-screen widget and its six gain bars, and samples traffic counters every 2 s for speeds
 * and a 60-sample history. UI fragments and the widget provider read and write the public static
 * fields directly. onStartCommand must run first, since it sets appContext, pageLoader and
 * telephonyManager, which the static request and widget methods use without null checks.
 */
package com.talvevia.aeroconn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.talvevia.aeroconn.netinfo.NetworkInfoReader;
import com.talvevia.aeroconn.netinfo.NetworkState;
import com.talvevia.aeroconn.netinfo.PrefsLoader;
import com.talvevia.aeroconn.ui.InfoActivity;
import com.talvevia.aeroconn.ui.TrafficFragment;
import com.talvevia.aeroconn.ui.WebFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AeroService extends Service {

	/**
	 * Rebuilt on each start command and bound to the shared handler, so every request result goes
	 * through handleMessage.
	 */
	private static BrowserConnection pageLoader;
	private static Timer checkTimer;
	private static Timer reloadTimer;
	private Timer updateTimer;
	private static TimerTask checkTask;
	private static TimerTask reloadTask;
	private TrafficTask updateTask;

	private static SignalListener signalListener;	
	private static TelephonyManager telephonyManager;	

	private static AeroService instance;
	
	public static Context appContext;
	public static Context serviceContext;
	public static Context context;

	/**
	 * Mobile byte counters captured when a traffic check starts; CheckTask compares against the
	 * received count.
	 */
	static long mobileRxAtCheck = 0;
	static long mobileTxAtCheck = 0;
	
	public static boolean running = false;
	public static boolean loading = false;
	public static boolean reconnecting = false;
	public static boolean captchaPending = false;

	public static int routerProtocol;
	public static String warnRingtoneUri;
	private static int widgetAlpha;

	public static String pageHtml = "";
	public static String pageUrl = "";
	public static NetworkState netInfo = new NetworkState();
	/**
	 * Text shown for signal strength; the default matches the -113 dBm floor used by asuToDbm.
	 */
	public static String signalText = "-113";
	private static int widgetIds[];
	private static boolean fromWidget = false;

	public static boolean notifyCaptcha = false;
	public static boolean notifySound = false;
	public static boolean notifyVibrate = false;
	public static String ringtoneUri;
	public static boolean autoReconnect = false;
	public static boolean checkTraffic = false;
	public static boolean restartRouter = false;
	public static boolean checkEnabled = true;
	public static int counterType = 0;
	public static boolean warnEnabled = false;
	public static boolean warnVibrate = false;
	public static int warnMinutes = 55;
	public static boolean schedulerOn = false;
	public static int schedOffMinutes = 30;
	public static int schedOnMinutes = 5;
	public static boolean schedToast = true;
	
	private static SharedPreferences prefs;

	public static double txSpeed;
	public static double rxSpeed;
	private static long lastSampleTime;
	public static long lastTotalTx;
	public static long lastTotalRx;
	public static long lastMobileTx;
	public static long lastMobileRx;
	/**
	 * Widget views for gain bars 1 to 6; bar n uses gainIds[n-1].
	 */
	int gainIds [] = new int[] {R.id.gain1, R.id.gain2, R.id.gain3, R.id.gain4, R.id.gain5, R.id.gain6};
	/**
	 * Zero means no color loaded yet, so updateGainBars reloads it from preferences.
	 */
	private static int gainColor = 0;
	/**
	 * Speed samples for the last 60 ticks, oldest first, appended by TrafficTask and trimmed from
	 * the front.
	 */
	public static ArrayList<Double> rxHistory = new ArrayList<Double>();
	public static ArrayList<Double> txHistory = new ArrayList<Double>();
	protected static boolean restarting = false;
	/**
	 * Counter values taken as zero points; TrafficTask subtracts them so totals count from the
	 * last reset.
	 */
	public static long baseTotalRx = 0;
	public static long baseTotalTx = 0;
	public static long baseMobileRx = 0;
	public static long baseMobileTx = 0;
	public static long timeSaved = 0;
	public static long sessionStart = 0;
	public static long startTime;
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		boolean fromActivity = false;

		pageLoader = new BrowserConnection(handler);
		running = true;
		
		// appContext is kept from the first start only, while serviceContext follows the latest
		// start.
		if (appContext == null)
			appContext = this;
		serviceContext = this;
		
		netInfo=NetworkInfoReader.read(appContext);
		// A listener from an earlier start command is unregistered before it is replaced.
		if (signalListener != null)
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
		signalListener = new SignalListener();
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Same preferences file that resetStats, loadStats and updateWidgets use.
		SharedPreferences lprefs = appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);;
		
		if (intent!=null) {
			fromWidget = intent.getBooleanExtra("isWidget", false);
			fromActivity = intent.getBooleanExtra("isActivity", false);
		} else {
			fromActivity = false;
		}
        
		// A widget start must carry "widgetIds", because updateWidgets loops over that array.
		if (fromWidget) {
			widgetIds = intent.getIntArrayExtra("widgetIds");
			updateWidgets();
		}
        
        if (fromActivity) {
        	WebFragment.showLoading();
        }
		PrefsLoader.loadPreferences(lprefs);
		SharedPreferences.Editor editor = lprefs.edit();
		// A stored start below 10 counts as missing (the default is 0); then the boot time, or
		// now, is stored instead.
		startTime = lprefs.getLong("timeStart", 0);
		if (startTime < 10) {
			startTime = lprefs.getLong("timeBoot", System.currentTimeMillis());
			editor.putLong("timeStart", startTime);
			editor.commit();
		}
		sessionStart = lprefs.getLong("timesession", 0);
		// The session may not begin before the counting period, so an older value is raised to
		// startTime and saved.
		if (sessionStart<startTime) {
			sessionStart = startTime;
			editor.putLong("timesession", sessionStart);
			editor.commit();
		}
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		startSampling();
		if (schedulerOn) {
			SchedulerHelper.schedule(appContext);
		}
		return super.onStartCommand(intent, flags, startId);

	}
	
	@Override
	public void onDestroy() {
		running = false;
        
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
		stopCheck();
		stopSampling();

		super.onDestroy();
	}

	/**
	 * Seeds the last-sample values with the raw counters; with zero bases this makes the first
	 * tick report only bytes moved during those 2 s.
	 */
	void startSampling() {
        lastSampleTime=System.currentTimeMillis();
        
		lastTotalRx = TrafficStats.getTotalRxBytes();
		lastTotalTx = TrafficStats.getTotalTxBytes();
		
		lastMobileRx = TrafficStats.getMobileRxBytes();
		lastMobileTx = TrafficStats.getMobileTxBytes();
		
		// Adds 60 zero samples when a history holds fewer than 60, so the graph has a full width
		// from the start.
		if (rxHistory.size()<60) {
			for (int i = 0; i<60; i++) {
				rxHistory.add(new Double(0));
			}
		}

		if (txHistory.size()<60) {
			for (int i = 0; i<60; i++) {
				txHistory.add(new Double(0));
			}
		}

		// Cancels any earlier timer so that repeated start commands leave only one sampling task
		// running.
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
		}
		if (updateTask!=null) {
			updateTask.cancel();
		}
		updateTimer = new Timer();
		updateTask = new TrafficTask();
		// First tick after 2 s, then every 2 s on the timer's own thread, not the main thread.
		updateTimer.scheduleAtFixedRate(updateTask, 2000,2000);
	}
    
    void stopSampling() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
		}
		if (updateTask!=null) {
			updateTask.cancel();
		}
	}
    

    public static void cancelTrafficNotification() {
    	TrafficNotifier.cancelNotification(appContext);
    }
    
    /**
     * Rebases all counters at the current readings and clears the last-sample values, so the next
     * TrafficTask delta is the traffic since this call; the new zero points are then persisted.
     */
    public static void resetStats(){
    	restarting = false;
        startTime = System.currentTimeMillis();
        baseTotalRx = TrafficStats.getTotalRxBytes();
        baseTotalTx = TrafficStats.getTotalTxBytes();
        baseMobileRx = TrafficStats.getMobileRxBytes();
        baseMobileTx = TrafficStats.getMobileTxBytes();
        timeSaved = 0;
        sessionStart = startTime;
        lastTotalRx=0;
        lastTotalTx=0;
        lastMobileRx = 0;
        lastMobileTx = 0;
        
        SharedPreferences lprefs;
		lprefs = appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = lprefs.edit();
		editor.putLong("timeStart", startTime);
		editor.putLong("totalrx", baseTotalRx);
		editor.putLong("totaltx", baseTotalTx);
		editor.putLong("mobilerx", baseMobileRx);
		editor.putLong("mobiletx", baseMobileTx);
		editor.putLong("timesession", sessionStart);
		editor.putLong("timesaved", timeSaved);
		editor.commit();        
    }
    
    /**
     * Counts from the stored boot time with zero bases, so totals equal the raw counters;
     * last-sample values are set to the current readings so the next speed sample stays small.
     */
    public static void loadStats(){
    	SharedPreferences lprefs;
		lprefs = appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
		startTime = lprefs.getLong("timeBoot", 0);
    	timeSaved = 0;
        sessionStart = startTime;
        baseTotalRx = 0;
        baseTotalTx = 0;
        baseMobileRx = 0;
        baseMobileTx = 0;
        lastTotalRx = TrafficStats.getTotalRxBytes();
        lastTotalTx = TrafficStats.getTotalTxBytes();
        lastMobileRx = TrafficStats.getMobileRxBytes();
        lastMobileTx = TrafficStats.getMobileTxBytes();

		SharedPreferences.Editor editor = lprefs.edit();
		editor.putLong("timeStart", startTime);
		editor.putLong("totalrx", baseTotalRx);
		editor.putLong("totaltx", baseTotalTx);
		editor.putLong("mobilerx", baseMobileRx);
		editor.putLong("mobiletx", baseMobileTx);
		editor.putLong("timesession", sessionStart);
		editor.putLong("timesaved", timeSaved);
		editor.commit();        
    }
        
	/**
	 * Receives each page result: msg.what is the request mode, msg.obj a String array of page HTML
	 * and URL, and arg2 the response code, negative when no connection was made.
	 */
	static Handler handler = new Handler(){
		private int arg1;

		@Override
		public void handleMessage(Message msg){
			
			int mode = msg.what;
			String[] pageData = (String[])msg.obj;
			pageHtml = pageData[0];
			pageUrl = pageData[1];
			arg1 = msg.arg1;
			int responsecode = msg.arg2;
			
			switch (mode) {
			// Mode 5 results: form methods are rewritten to GET and the viewport limits on zooming
			// are removed before display.
			case 5:
				pageHtml = pageHtml.replace("\"POST\"", "\"GET\"").replace("\"post\"", "\"GET\"");
				pageHtml = pageHtml.replace("user-scalable=0;","").replace("maximum-scale=1.0;", "");
				stopCheck();
				// When traffic checking is on, a new check cycle starts from the current mobile
				// counters and runs every 8 s.
				if (checkTraffic) {
					
					mobileRxAtCheck = TrafficStats.getMobileRxBytes();
					mobileTxAtCheck = TrafficStats.getMobileTxBytes();
					
					
					checkTimer = new Timer();
					checkTask = new CheckTask();
					checkTimer.scheduleAtFixedRate(checkTask, 8000,8000);
				}
				break;
			// Mode 6 results: one reload in mode 3 is scheduled 8 s later and the statistics
			// restart from now.
			case 6:
				pageHtml = pageHtml.replace("\"POST\"", "\"GET\"").replace("\"post\"", "\"GET\"");
				pageHtml = pageHtml.replace("user-scalable=0;","").replace("maximum-scale=1.0;", "");
				restarting=true;
				reloadTimer = new Timer();
				reloadTask = new ReloadTask();
				reloadTimer.schedule(reloadTask, 8000);
				resetStats();
				break;
			}
			
			// Pages whose URL contains the url_aero string tell the widget provider that a captcha
			// page is showing; all other pages send the opposite action.
			if (pageUrl.contains(appContext.getString(R.string.url_aero))) {
				Intent intent = new Intent(appContext, AeroWidgetProvider.class);
		        intent.setAction("com.talvevia.aeroconn.AERO_CAPTCHA");
		        appContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent(appContext, AeroWidgetProvider.class);
		        intent.setAction("com.talvevia.aeroconn.AERO_CAPTCHA_NOT");
		        appContext.sendBroadcast(intent);
		        
		        // A mode 3 result outside that URL removes the captcha notification, which uses
		        // the same id, and restarts the statistics.
		        if (mode==3) {
		        	NotificationManager mNotifyMgr = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		        	mNotifyMgr.cancel(R.layout.activity_info);
		        	resetStats();
		        }
				stopCheck();
				// Pages without the "NetInfo" marker are replaced by a message page: red for a
				// negative response code, green for a server error.
				if (!pageHtml.contains("NetInfo")){
					if (responsecode<0) {
						pageHtml = "<html><body><p><br><br><center><font color=\"red\">"+appContext.getString(R.string.err_noconnect)+"</font></center></body></html>";
					} else  {
						try {
							// UTF-8 support is required of every Java platform, so the fallback
							// branch only satisfies the checked exception.
							pageHtml = "<html><body><p><br><br><center><font color=\"green\">"+URLDecoder.decode(appContext.getString(R.string.err_servererror),"UTF-8")+"</font></center></body></html>";
						} catch (UnsupportedEncodingException e) {
							pageHtml = "<html><body><p><br><br><center><font color=\"green\">"+URLDecoder.decode(appContext.getString(R.string.err_servererror))+"</font></center></body></html>";
							e.printStackTrace();
						}
					}
				}
			}
			
			// On this marker the page is submitted again with "viewForm=true" in mode 5, so its
			// reply returns here through the mode 5 branch.
			if (pageHtml.contains("Kliknij tutaj")) {
				if (notifyCaptcha) {
					if (mode!=3)
						showCaptchaNotification(context,"");
				}
				postPage(pageUrl,"viewForm=true",5);
			} else {
				// When the other marker appears and auto reconnect is on, a status page is shown
				// in place of the received page and the connection is restarted.
				if (pageHtml.contains("ponownie po\u0142\u0105cz") && autoReconnect) {
					pageHtml = "<html><body><p><br><br><center><font color=\"#008000\">"+appContext.getString(R.string.info_reconnect)+"</font></center></body></html>";
					WebFragment.loadPage(1);
					loading = true;
					WebFragment.updateProgress();
					restarting = true;
					reconnect();
					loading = true;
					WebFragment.updateProgress();
				} else {
					// Any other page is handed to the web fragment along with the mode it was
					// requested with.
					WebFragment.loadPage(mode);
				}
			}
			
			super.handleMessage(msg);
		}
		
		// Runs once per schedule and repeats the main page request in mode 3.
		class ReloadTask extends TimerTask {

			@Override
			public void run() {
				loadPage(3, "ReloadTask.run()");
			}
			
		}
		
		class CheckTask extends TimerTask {

			@Override
			public void run() {
				// More than 6000 received mobile bytes since the check began trigger a mode 3
				// reload, but only while the web fragment is not resumed; the task keeps running
				// until stopCheck.
				if (TrafficStats.getMobileRxBytes()-mobileRxAtCheck>6000) {
					if (!WebFragment.isResumed)
						loadPage(3, "CheckTask.run()");
				}
			}
			
		}

	};


	/**
	 * Null checks allow a call before any check has been scheduled; cancelling both timer and task
	 * ends the periodic CheckTask.
	 */
	public static void stopCheck() {
		if (checkTimer!=null) {
			checkTimer.cancel();
			checkTimer.purge();
		}
		if (checkTask!=null)
			checkTask.cancel();
		
	}
	
	/**
	 * For WiFi it waits 10 s and then reloads in mode 1; otherwise it turns mobile data
	 * off.
	 */
	public static void reconnect() {
		reconnecting = true;
		stopCheck();
		if (netInfo.type==ConnectivityManager.TYPE_WIFI){
			WebFragment.setInfoText(appContext.getString(R.string.netstate_waitotherdevice));
			// The timer is local, so stopCheck has no handle to it; the mode 1 load runs 10 s
			// later unless the process ends.
			Timer timer2 = new Timer();
			timer2.schedule(new TimerTask() {
				@Override
				public void run() {
					loadPage(1, "restartDataConn(");
				}
			}, 10000);
		} else {
			WebFragment.setInfoText(appContext.getString(R.string.netstate_disconnecting));
			setMobileData(false);
		}
	}

	public static void setMobileData(boolean state) {
        toggleMobileData(appContext, state);
	}

	/**
	 * Tries three ways in order and stops at the first that returns without an exception: the
	 * one-argument setMobileDataEnabled by reflection, then a two-argument variant taking the
	 * package name, then shell commands. Every failure is only printed and nothing is thrown to
	 * the caller.
	 */
	public static  void toggleMobileData(Context context, boolean enabled) {
        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// -1 until a method succeeds (0); a failed second attempt sets -2, and either negative
		// value leads to the shell attempt.
		int ret=-1;
		try {
            final Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(enabled);
            setMobileDataEnabledMethod.invoke(conman, enabled);
            ret=0;		
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} 
		if (ret<0) {
        try {
		    final Method setAppDataEnabled = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", String.class, Boolean.TYPE);
	        Object params[] = {context.getPackageName(), enabled};
		    setAppDataEnabled.setAccessible(enabled);
		    setAppDataEnabled.invoke(conman, params);
	        ret=0;
		} catch (Exception  e1) {
		    e1.printStackTrace();
		    ret=-2;
		    }
		}	
		if (ret<0) {
        try {
			String command;
	        if (enabled)
	        	command = "svc data enable";
	        else
	        	command = "svc data disable";
	        // Runs "svc data enable" or "svc data disable" first as a plain process and then
	        // through su, waiting for each to finish.
	        Process svc = Runtime.getRuntime().exec(command);
	        svc.waitFor();
	        svc.destroy();
	        
	        Process proc = Runtime.getRuntime().exec(new String[]{"su","-c",command});
	        proc.waitFor();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	        // One line of the su output is read and discarded.
	        reader.readLine();
	        reader.close();
	        proc.destroy();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		}
	}

	public static void setContext(Context icontext) {
		context = icontext;
	}

	/**
	 * Falls back to appContext when no context was set through setContext.
	 */
	private static void showCaptchaNotification(Context context, String msg) {
		if (context==null)
			Log.e("AeroService","context jest null!!!");
		if (context == null)
			context = appContext;
		Notification.Builder nb = new Notification.Builder(context);
		
		nb.setContentTitle(context.getString(R.string.app_name));
		nb.setContentText(context.getString(R.string.info_notify_captcha));
		nb.setSmallIcon(R.drawable.ic_launcher);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,new Intent(context,
				InfoActivity.class), 0);
		nb.setContentIntent(pendingIntent);
		
		// This first build only supplies the starting default flags; the posted notification is
		// built again after sound and vibration are applied.
		Notification not = nb.build();
		
		int defaults = not.defaults;
		if (notifySound) {

			Uri eventSound = null;

			// A custom sound is set only when sound is enabled and a ringtone URI is stored.
			if (ringtoneUri != null)
				eventSound = Uri.parse(ringtoneUri);
			if (eventSound != null) {
				nb.setSound(eventSound);
			}
		}
		if (notifyVibrate) {
			defaults |=  Notification.DEFAULT_VIBRATE;
		}
		nb.setDefaults(defaults);
		// Vibration pattern in milliseconds: wait 300, vibrate 300, pause 300.
		long[] vibrate = { 300, 300, 300 };
		if (notifyVibrate) {
			nb.setVibrate(vibrate);
		} else {
			nb.setVibrate(null);
		}
		nb.setAutoCancel(true);

		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posts under the same id that mode 3 results cancel in the handler.
		mNotifyMgr.notify(R.layout.activity_info, nb.build());
	}

	/**
	 * Requests the main page in mode 1 and shows progress first.
	 */
	public static void loadMainPage(String extra) {
        loading = true;
        WebFragment.updateProgress();
        String page = appContext.getString(R.string.url_page_main);
    	pageLoader.startRequest(1, page, "");
	}

	/**
	 * The data index is passed on as the request mode, so the result reaches the handler with that
	 * value in msg.what.
	 */
	public static void loadPage(int dataIndex, String extra) {
        loading = true;
        String page = appContext.getString(R.string.url_page_main);
    	pageLoader.startRequest(dataIndex, page, "");
	}

	public static void loadUrl(String url) {
        loading = true;
    	pageLoader.startRequest(1, url, "");
	}

	/**
	 * The mode travels with the request and selects the handler branch when the reply arrives.
	 */
	public static void postPage(String url, String postdata, int mode) {
        loading = true;
    	pageLoader.startRequest(mode, url, postdata);
	}

	public static ArrayList<String> getCookieStrings() {
		return pageLoader.getCookieStrings();
	}
	
	public static AeroService getInstance(){
		return instance;
	}
	
	/**
	 * Splits at the first '?': "page.php?x=1" requests "page.php" with "x=1" as the data argument.
	 * A string without '?' or starting with it sends nothing.
	 */
	public static void loadWithQuery(String page, int mode) {
		int pos = page.indexOf("?");
		if (pos>0) {
			String url = page.substring(0,pos);
			pos+=1;
			String params = page.substring(pos,page.length());
			pageLoader.startRequest(mode, url, params);
		}
	}

	public static void setFromWidget(boolean b) {
		fromWidget  = b;
	}

	public static void setWidgetIds(int[] i) {
		widgetIds = i;		
	}

	/**
	 * Needs widgetIds and a running service instance, as it reads the gain color through
	 * getInstance().
	 */
	static void updateWidgets(){
		prefs =appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
		widgetAlpha = prefs.getInt("prefWBkg", 75);
		getInstance().loadGainColor();
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext.getApplicationContext());
		// Each widget gets a click intent to InfoActivity, the background alpha from preferences
		// and the current gain bars.
		for (int i:widgetIds){

			Intent intent = new Intent(appContext,InfoActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent
					.getActivity(appContext, 0, intent, 0);
			RemoteViews updateViews = new RemoteViews(appContext.getPackageName(),
					R.layout.widget_aero);
			
			updateViews.setOnClickPendingIntent(R.id.ll1, pendingIntent);
			// alpha from preferences in the top byte over a dark grey background
			updateViews.setInt(R.id.ll1, "setBackgroundColor", widgetAlpha*0x1000000+0x444444);
			getInstance().updateGainBars(updateViews,netInfo.signalLevel,"widgetUpdate");

			appWidgetManager.updateAppWidget(i, updateViews);
		}
		// Registers the signal listener again so later strength changes keep redrawing the widget.
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	
	/**
	 * Turns an ASU reading into dBm: 1 to 98 map to 2*asu-113, so 20 gives -73; anything else
	 * gives -113.
	 */
	private int asuToDbm(int value) {
        if (value > 0x0 && value < 0x63)
        	value = 2 * value - 113;
    	else
    		value = -113;
    	return value;
	}

	/**
	 * Maps dBm to a gain level from 0 to 6. A bad limit of -140 or lower uses fixed 10 dB steps,
	 * so -95 gives 5. Otherwise the level grows linearly from the bad limit: with -113 and -47, a
	 * value of -80 gives val 33, range 66 and round(33*7/66)=4. Values at or above the good limit
	 * give 6, values at or below the bad limit give 0.
	 */
	private int signalLevel(int value, int badSignalLimit, int goodSignalLimit) {
		int level = 0;
		if (badSignalLimit <= -140) {
			if (value > -89) {
                level = 6;
            } else if (value > -99) {
                level = 5;
            } else if (value > -109) {
                level = 4;
            } else if (value > -119) {
                level = 3;
            } else if (value > -129) {
                level = 2;
            } else if (value > -140) {
                level = 1;
            }
			
		} else {
			int val = 0 - (badSignalLimit - value);
			int range = Math.abs(goodSignalLimit - badSignalLimit);
			float delta = 7F / range;
			if (val > 0 && val < range) {
				level = Math.round(val * delta);
			} else if (val >= range) {
				level = 6;
			} else {
				level = 0;
			}
			if (level > 6) level = 6;
		}
		return level;
	}

	/**
	 * Preference "prefWGain" chooses blue (0), green (1, default) or a stored custom color (2);
	 * other values leave the color unchanged.
	 */
	public void loadGainColor() {
		
		prefs =appContext.getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
		int mode = prefs.getInt("prefWGain", 1);
		
		switch (mode) {
		case 0:
			gainColor = getResources().getColor(R.color.widget_gain_blue);
			break;
		case 1:
			gainColor = getResources().getColor(R.color.widget_gain_green);
			break;
		case 2:
			gainColor = prefs.getInt("prefWCColor", gainColor);
			break;
		default:
			break;
		}
	}

	/**
	 * Colors bars 1 to signalLevel and greys the rest, so level 4 colors gain1 to gain4 and greys
	 * gain5 and gain6.
	 */
	public void updateGainBars(RemoteViews updateViews, int signalLevel, String from) {
		if (gainColor == 0) {
			loadGainColor();
		}
			
		for (int i = 1; i <= 6; i++) {
			if (i <= signalLevel)
				updateViews.setInt(gainIds[i-1], "setBackgroundColor", gainColor);
			else
				updateViews.setInt(gainIds[i-1], "setBackgroundColor", Color.GRAY);
		}

	}
	
	
    /**
     * Recomputes the signal on each strength change and pushes it to all widget instances and the
     * traffic fragment.
     */
    private class SignalListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

        	super.onSignalStrengthsChanged(signalStrength);
            RemoteViews updateViews = new RemoteViews(appContext.getPackageName(),
					R.layout.widget_aero);
            // Network info is read again each time, so type and name follow the current
            // connection.
            netInfo=NetworkInfoReader.read(appContext);
			updateViews.setTextViewText(R.id.textView1, netInfo.typeName);
			updateViews.setTextViewText(R.id.textView2, netInfo.networkName);
    	    String ssignal = signalStrength.toString();
    	    String[] parts = ssignal.split(" ");
    	    int asu;
    	    int dbm;
    	    // On WiFi the RSSI from NetworkInfoReader is shown as is and the stored level is left
    	    // unchanged.
    	    if (netInfo.typeName.equals("WIFI")) {
    	    	signalText = "" + netInfo.rssi;
    	    } else {
	    	    if (signalStrength.isGsm()) {
					if (netInfo.typeName.equals("LTE")) {
						// LTE uses the fixed thresholds; readLteDbm returns 0 when the reflective
						// call fails, which those thresholds map to level 6.
						int netRssi = readLteDbm(signalStrength);
						netInfo.rssi = netRssi;
						netInfo.signalLevel = signalLevel(netRssi, -140, -60);
                        signalText = "" + netInfo.rssi;
                    } else {
						asu = signalStrength.getGsmSignalStrength();
						// special handling of devices, failing to report proper values
						if (asu == 0) {
							// Falls back to the fourth space-separated token of the strength's
							// text form; parseInt throws if that token is not a number.
							asu = Integer.parseInt(parts[3]);
						}
						// A negative value is taken as dBm already and is not converted.
						dbm = asu >= 0? asuToDbm(asu) : asu;
						netInfo.rssi = dbm;
						netInfo.signalLevel = signalLevel(netInfo.rssi, -113, -47);
					}
	    	    } else {
	    	    	int sigCdma = signalStrength.getCdmaDbm();
	    	    	int evdoDbm = signalStrength.getEvdoDbm();
					// CDMA takes the weaker of the CDMA and EVDO readings.
					dbm = sigCdma < evdoDbm ? sigCdma : evdoDbm;
					netInfo.rssi = dbm;
					netInfo.signalLevel = signalLevel(netInfo.rssi, -110, -47);
				}
				signalText = "" + netInfo.rssi;
            }

            updateViews.setTextViewText(R.id.textView3, signalText);
            if (TrafficFragment.signalView!=null) {
            	TrafficFragment.signalView.setText(signalText);
            }
            
            updateGainBars(updateViews,netInfo.signalLevel,"onSignalStrengthsChanged");

			// Addressing the provider class updates every placed widget at once, not only the ids
			// held in widgetIds.
			ComponentName thisWidget = new ComponentName(appContext,
					AeroWidgetProvider.class);

			AppWidgetManager manager = AppWidgetManager
					.getInstance(appContext);
			manager.updateAppWidget(thisWidget, updateViews);
        }

		/**
		 * Calls getLteDbm by reflection; any Throwable is logged and 0 is returned.
		 */
		private int readLteDbm(SignalStrength ss) {
			int lteDbm = 0;
			try {
				Method m = SignalStrength.class.getMethod("getLteDbm");
				lteDbm = (Integer) m.invoke(ss);
			} catch (Throwable t) {
				Log.e("AeroService", "getLteDbm failed: " + t.getMessage(), t);
			}

			return lteDbm;
		}
    }

	/**
	 * Each tick turns counter deltas into speeds, extends the histories, refreshes the traffic
	 * fragment and, when enabled, the notification.
	 */
	private class TrafficTask extends TimerTask {
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			// Totals since the last reset: raw counters minus the base values.
			long total = TrafficStats.getTotalRxBytes() - baseTotalRx;
			long totaltx = TrafficStats.getTotalTxBytes() - baseTotalTx;
			long mobile = TrafficStats.getMobileRxBytes() - baseMobileRx;
			long mobiletx = TrafficStats.getMobileTxBytes() - baseMobileTx;
			long time = currentTime - lastSampleTime;
			long rxn = 0;
			long txn = 0;
			// Mobile connections measure only mobile counters; any other type uses the device
			// totals.
			if (netInfo.type==ConnectivityManager.TYPE_MOBILE) {
				rxn = mobile - lastMobileRx;
				txn = mobiletx - lastMobileTx;
			} else {
				rxn = total - lastTotalRx;
				txn = totaltx - lastTotalTx;
			}
			if (time!=0) {
				// Bytes per millisecond cut down to one decimal: 5000 bytes in 2000 ms gives
				// 50000/2000=25, then 2.5.
				rxSpeed = rxn*10 / time;
				rxSpeed = rxSpeed / 10;
				txSpeed = txn*10 / time;
				txSpeed = txSpeed / 10;
				// A falling counter gives a negative delta, which is shown as zero speed.
				if (rxSpeed<0)
					rxSpeed = 0;
				if (txSpeed<0)
					txSpeed = 0;
				rxHistory.add(new Double(rxSpeed));
				if (rxHistory.size()>60) {
					rxHistory.remove(0);
				}
				txHistory.add(new Double(txSpeed));
				if (txHistory.size()>60) {
					txHistory.remove(0);
				}
			} else {
				rxSpeed = 0;
				txSpeed = 0;
			}
			lastSampleTime = currentTime;
			lastTotalRx = total;
			lastTotalTx = totaltx;
			lastMobileRx = mobile;
			lastMobileTx = mobiletx;
			try {
				// Only a resumed fragment is messaged; any exception here is caught so the tick
				// still finishes.
				if (TrafficFragment.isResumed) {
					Message msg = TrafficFragment.updateHandler.obtainMessage();
					msg.sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Session time adds the saved time to the time since the session began.
			if (counterType>0) {
				long elapsed = System.currentTimeMillis() - sessionStart;
				long sessionTime = timeSaved + elapsed;
				TrafficNotifier.showTrafficNotification(appContext, counterType, sessionTime, rxSpeed,
						txSpeed);
			}
		}
		
	}

	/**
	 * Needs telephonyManager and signalListener from onStartCommand.
	 */
	public static void listenSignal() {
		telephonyManager.listen(signalListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
}
