package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

// Stand-in for the ad view (com.google.android.gms.ads.AdView): no network; "loading" shows a plain grey "Ad" box of the ad size.
public class AdView extends TextView {

	private AdSize size = AdSize.BANNER;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	// "Loads" the ad: shows the placeholder.
	public void loadAd(AdRequest request) {
		// The request and ad unit id go unused here, while the library fetches an ad over the
		// network.
		float density = getResources().getDisplayMetrics().density;
		setWidth((int) (size.width * density));
		setHeight((int) (size.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFDDDDDD);
		setTextColor(0xFF666666);
		setText("Ad");
	}
}
