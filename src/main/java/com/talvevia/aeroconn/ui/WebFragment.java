/*
 * Shows a page held by AeroService (pageUrl and pageHtml) in a WebView, with a progress bar that
 * follows AeroService.loading and an info line with the network label and name. The static methods
 * loadPage, showLoading, setInfoText and updateProgress let other code drive the static views, and
 * each checks for views or a resumed state before touching them. loadPage renders the stored HTML,
 * copies the service's cookies, and switches InfoActivity's pager and ad area by whether the URL
 * is an aero page. retryCount and lastUrl are shared by loadPage, onResume and the link client:
 * clicked links go to the service until the retry count reaches 5.
 */
package com.talvevia.aeroconn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvevia.aeroconn.AeroService;
import com.talvevia.aeroconn.R;

import java.util.ArrayList;

public class WebFragment extends Fragment {

	/**
	 * Static views are assigned in onCreateView() and stay null until then, which the static
	 * methods test for.
	 */
	static WebView webView;
	public static ProgressBar progressBar;
	public static boolean isResumed = false;
	private Activity hostActivity;
	private View rootView;
	private static TextView infoTextView;
	private static Context appContext;
	/**
	 * lastUrl and retryCount record the last loadPage() call; the link client clears them once
	 * retryCount reaches 5.
	 */
	private static String lastUrl = "";
	private static int retryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		// The ad area is shown whenever the activity is created; loadPage() hides it again for
		// aero pages.
		InfoActivity.adParent.setVisibility(View.VISIBLE);
		super.onActivityCreated(savedState);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity = getActivity();
		appContext = hostActivity.getBaseContext();
		rootView = inflater.inflate(R.layout.fragment_web, container, false);
		infoTextView = (TextView) rootView.findViewById(R.id.tvInfo);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		
		if (AeroService.loading) {
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.GONE);
		}

		webView = (WebView) rootView.findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Link navigations inside the page are routed through UrlOverrideClient.
		webView.setWebViewClient(new UrlOverrideClient());
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Once real progress arrives the bar shows a determinate value instead of
				// spinning.
				progressBar.setIndeterminate(false);
				
				// Below 100 the bar is forced visible; at 100 it hides only when AeroService.loading
				// is false.
				if (progress < 100) {
		        progressBar.setVisibility(View.VISIBLE);
				}
		        progressBar.setProgress(progress);
		        if (progress == 100 && !AeroService.loading) {
		        	progressBar.setVisibility(View.GONE);
		        }
		    }
		    });

		infoTextView.setText( AeroService.netInfo.label+" "+AeroService.netInfo.networkName);

		return rootView;
	}

	@Override
	public void onResume() {
		isResumed = true;
		
		// A pending retry for the same URL is repeated with its count. Otherwise an aero page is
		// re-rendered with retry 5, so the next link click goes through loadWithQuery; any other page
		// is reloaded by the service.
		if (retryCount > 0 && lastUrl.equals(AeroService.pageUrl)) {
			loadPage(retryCount);
		}
		else {
			// With no stored HTML nothing is loaded here.
			if (AeroService.pageHtml.length() > 0) {
				// Jesli to strona aero, odswiez zawsze
				if (AeroService.pageUrl.contains(getString(R.string.url_aero))) {
					loadPage(5);
				}
				else {
					progressBar.setVisibility(View.VISIBLE);		
					// The bar is shown while the service loads the main page.
					AeroService.loadMainPage("activity.onResume()");
				}
			}
		}
		
		
		 // Both arrow images fade in, iv slowly and iv2 at normal speed; when iv2's fade-in ends,
		 // iv fades out slowly and iv2 normally. The sequence runs once per resume.
		 LinearLayout rl = (LinearLayout) rootView.findViewById(R.id.llArrow);
		 
		 final ImageView iv = (ImageView) rl.findViewById(R.id.imgA1);
		 final ImageView iv2 = (ImageView) rl.findViewById(R.id.imgA2);
	        
	        Animation fadeIn = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
	        Animation fadeInSlow = AnimationUtils.loadAnimation(appContext, R.anim.fade_in_slow);
	        final Animation fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
	        final Animation fadeOutSlow = AnimationUtils.loadAnimation(appContext, R.anim.fade_out_slow);
	        
	        fadeIn.setAnimationListener(new Animation.AnimationListener() {

	            @Override
	            public void onAnimationStart(Animation animation) {}

	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	iv.startAnimation(fadeOutSlow);
	                iv2.startAnimation(fadeOut);
	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {}
	        });
	        
	        iv.setVisibility(View.VISIBLE);
	        iv.startAnimation(fadeInSlow);
	        
	        iv2.setVisibility(View.VISIBLE);
	        iv2.startAnimation(fadeIn);
        
		
		super.onResume();
	}

	@Override
	public void onPause() {
		isResumed = false;
		super.onPause();
	}

	/**
	 * Does nothing unless resumed and webView exists. retryCount and lastUrl are recorded so onResume()
	 * can repeat this load after a pause.
	 */
	public static void loadPage(int retry) {
		if (isResumed) {
			if (webView != null) {
				retryCount = retry;
				if (isResumed) {
					lastUrl = AeroService.pageUrl;
				}
				// The bar first follows AeroService.loading but is set to GONE after the load is
				// issued; onProgressChanged shows it again while progress is below 100.
				if (AeroService.loading) {
					progressBar.setVisibility(View.VISIBLE);
				}
				else {
					progressBar.setVisibility(View.GONE);
				}
				
				infoTextView.setText(AeroService.netInfo.label+" "+AeroService.netInfo.networkName);
				
				try {
					if (isResumed) {
					NotificationManager notificationManager = (NotificationManager) appContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
					// The notification is cancelled by the id R.layout.activity_info.
					notificationManager.cancel(R.layout.activity_info);
					}
					
					
					// Jesli to strona aero, pokaz pierwsza zakladke, a jesli inna to ostatnio wybrana
					if (AeroService.pageUrl.contains(appContext.getString(R.string.url_aero))) {
						InfoActivity.adParent.setVisibility(View.GONE);
						InfoActivity.pager.setCurrentItem(0, true);
					}
					else {
						InfoActivity.pager.setCurrentItem(InfoActivity.lastPage, true);
						InfoActivity.adParent.setVisibility(View.VISIBLE);
					}
					
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// Using pageUrl as the base URL lets relative links and resources in the stored
				// HTML resolve against the page's address.
				webView.loadDataWithBaseURL(AeroService.pageUrl, AeroService.pageHtml, "text/html", "utf-8", null);

				// Each cookie string from the service is set for pageUrl, with a sync after each
				// one.
				ArrayList<String> cookies = AeroService.getCookieStrings();
				if (cookies.size() > 0) {
					CookieSyncManager.createInstance(AeroService.context);
					CookieManager cookieManager = CookieManager.getInstance();

					for (int i = 0; i < cookies.size(); i++) {
						cookieManager.setCookie(AeroService.pageUrl, cookies.get(i));
						CookieSyncManager.getInstance().sync();
					}
				}
				progressBar.setVisibility(View.GONE);
			} else {
				Log.e("WebFragment","Widok sie nie zdazyl zaladowac, wymysl cos innego");
			}
		}
	}

	/**
	 * Only acts once the view exists; it shows the bar and asks the service to load the main page.
	 */
	public static void showLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			AeroService.loadMainPage("activity.postRun()");
		}
	}

	/**
	 * The given text goes only to this fragment's info line.
	 */
	public static void setInfoText(String text) {
		if (infoTextView != null) {
			infoTextView.setText(text);
		}
		// networkView shows netInfo state and detail, not the passed text.
		if (TrafficFragment.networkView != null) {
			TrafficFragment.networkView.setText(AeroService.netInfo.typeName+" "+AeroService.netInfo.networkName);
		}
	}

	/**
	 * Mirrors AeroService.loading onto the bar; before onCreateView() it does nothing.
	 */
	public static void updateProgress() {
		if (progressBar != null) {
			if (AeroService.loading) {
				progressBar.setVisibility(View.VISIBLE);
			}
			else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returning true stops the WebView from following the link itself; the URL is handed to the
	 * service, or to view.loadUrl for facebook links.
	 */
	private class UrlOverrideClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Warunek przerwania probowania
				if (retryCount >= 5) {
					// From retry 5 up, the counters reset and the URL goes to loadWithQuery with 6;
					// below that, facebook links load in place and all others go to loadUrl.
					retryCount = 0;
					lastUrl = "";
					// Example: onResume() re-renders an aero page with loadPage(5), so the next
					// click resets the counters and calls loadWithQuery(url, 6).
					AeroService.loadWithQuery(url, 6);

					// Setting loading keeps the bar visible, since onProgressChanged hides it at
					// 100 only when loading is false.
					AeroService.loading = true;
					progressBar.setVisibility(View.VISIBLE);
				}
				else {
					if (url.contains("facebook")) {
						view.loadUrl(url);
					}
					else {
						AeroService.loadUrl(url);
					}
				}

			return true;
		}
	}

}
