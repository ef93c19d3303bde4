/*
 * Shows a dialog that holds a ColorPickerView and passes on a chosen color only when the positive
 * button is pressed. While the user drags, the picker's own callback updates selectedColor.
 * Confirming sends that value once to the caller's listener, and cancelling dismisses without
 * calling it. A toggle button shows or hides the picker's details panel, and its arrow icons point
 * left/right or down/up depending on the isLargeLand resource flag.
 */
package com.talvevia.aeroconn.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talvevia.aeroconn.R;
import com.talvevia.aeroconn.colorpicker.ColorPickerView;

public class ColorPickerDialog extends Dialog {
  /**
   * Starts equal to initialColor, so confirming without touching the picker hands back the initial
   * color.
   */
  private int selectedColor;
  /**
   * Receives the final color. It is called only from the positive button, never on each drag.
   */
  private ColorPickerView.OnColorChangedListener listener;
  private String dialogTitle = "Pick a Color";
  private int initialColor;
  private boolean isLargeLand;

  public ColorPickerDialog( Context context, ColorPickerView.OnColorChangedListener listener, int initialColor) {
    super(context);
    this.listener = listener;
    this.initialColor = initialColor;
    this.selectedColor = this.initialColor;

    this.dialogTitle = getContext().getResources().getString(R.string.kw_color_picker_title);
    
    // Read once here. It picks horizontal arrows (left/right) instead of vertical ones (down/up)
    // for the details toggle.
    isLargeLand = context.getResources().getBoolean(R.bool.isLargeLand);
    
  }

  @Override
  @SuppressLint("InflateParams")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only records the color, so the caller's listener is not called for every intermediate
    // change.
    ColorPickerView.OnColorChangedListener colorChangedListener = new ColorPickerView.OnColorChangedListener() {
      @Override
	public void onColorChanged(int color) {
        selectedColor = color;
      }
    };
    
    setTitle(dialogTitle);
    // Inflated with a null parent because the dialog has no parent view yet. The SuppressLint
    // annotation silences that warning.
    View layout = getLayoutInflater().inflate(R.layout.dialog_kw_color_picker, null);
    setContentView(layout);

    FrameLayout frame = (FrameLayout) layout.findViewById(R.id.picker_container);
    Button positionButton = (Button) layout.findViewById(R.id.button_positive);
    Button negativeButton = (Button) layout.findViewById(R.id.button_negative);
    ImageButton moreButton = (ImageButton) layout.findViewById(R.id.button_more);
    final ColorPickerView picker = new ColorPickerView(getContext(), colorChangedListener, initialColor);
    frame.addView(picker);

    // Uses the same icon the click handler sets when the details become hidden.
    if (isLargeLand) {
      moreButton.setImageResource(R.drawable.ic_left);
    } else {
        moreButton.setImageResource(R.drawable.ic_down);
    }

    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Example on a large landscape screen: details hidden (visible false) become shown, and
        // the icon turns to ic_right. The next click hides them and restores ic_left.
        boolean visible = picker.isDetailsVisible();
        picker.setDetailsVisible(! visible);

        if (visible) {
	      if (isLargeLand) {
            ((ImageView) v).setImageResource(R.drawable.ic_left);
	      } else {
            ((ImageView) v).setImageResource(R.drawable.ic_down);
	      }
        } else {
	      if (isLargeLand) {
            ((ImageView) v).setImageResource(R.drawable.ic_right);
	      } else {
            ((ImageView) v).setImageResource(R.drawable.ic_up);
	      }
        }
      }
    });

    positionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onColorChanged(selectedColor);
        dismiss();
      }
    });
    
    negativeButton.setOnClickListener(new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            dismiss();
        }
      });

    // Keeps the soft keyboard hidden when the dialog opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
}
