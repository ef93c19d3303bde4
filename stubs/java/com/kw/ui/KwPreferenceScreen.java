package com.kw.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Stand-in for the obfuscated settings row that opens a sub-screen (com.kw.ui.KwPreferenceScreen): title from android:text, summary under it.
public class KwPreferenceScreen extends LinearLayout {

	private final TextView summaryView;

	public KwPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence title = ta.getText(0);
		ta.recycle();

		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setOrientation(VERTICAL);
		setPadding(pad, pad, pad, pad);
		setClickable(true);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addView(titleView);
		summaryView = new TextView(context);
		summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		summaryView.setVisibility(View.GONE);
		addView(summaryView);
	}

	// Shows the summary under the title (hidden while empty).
	public void setSummary(CharSequence summary) {
		summaryView.setText(summary);
		summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
}
