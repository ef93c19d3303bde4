package com.kw.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

// Stand-in for the obfuscated checkbox settings row (com.kw.ui.KwCheckBoxPreference): title from android:text plus a CheckBox.
public class KwCheckBoxPreference extends LinearLayout {

	private final CheckBox checkBox;

	public KwCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence title = ta.getText(0);
		ta.recycle();

		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pad, pad, pad, pad);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		checkBox = new CheckBox(context);
		addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// a click anywhere on the row toggles the box
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.toggle();
			}
		});
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public boolean getChecked() {
		return checkBox.isChecked();
	}

	// The listener receives the CheckBox's changes.
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
}
