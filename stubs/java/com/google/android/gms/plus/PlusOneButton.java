package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

// Stand-in for the Google +1 button (com.google.android.gms.plus.PlusOneButton): a plain "+1" label, no network.
public class PlusOneButton extends TextView {

	private String url;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setGravity(Gravity.CENTER);
		setText("+1");
	}

	// Stores the url to +1 (the request code is not used).
	public void initialize(String url, int activityRequestCode) {
		// Clicks do nothing here, while the real button starts the +1 flow.
		this.url = url;
	}
}
