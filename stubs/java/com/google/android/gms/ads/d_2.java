package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

// Stand-in for the obfuscated ad view (com.google.android.gms.ads.d_2): no network; "loading" shows a plain grey "Ad" box of the ad size.
public class d_2 extends TextView {

	private c_2 size = c_2.a;
	private String adUnitId;

	public d_2(Context context) {
		super(context);
	}

	public void setAdSize(c_2 size) {
		this.size = size;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	// "Loads" the ad: shows the placeholder.
	public void a(b_2 request) {
		float density = getResources().getDisplayMetrics().density;
		setWidth((int) (size.width * density));
		setHeight((int) (size.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFDDDDDD);
		setTextColor(0xFF666666);
		setText("Ad");
	}
}
