/*
 * Builds a color picker from an inflated layout and an inner wheel view: a hue ring around a
 * square whose columns run from white to the hue and whose rows fade to black, plus red, green,
 * blue, saturation and value seek bars and a hex text field. Every input path ends by writing the
 * shared color field, and the wheel's applyColor or applyColorNoHue moves the dot to match. The
 * updating flag is set while one control writes into the others, so their own listeners skip work
 * and no feedback loop starts. The listener hears of the color when a wheel gesture or seek drag
 * ends, and on each valid hex edit.
 */
package com.talvevia.aeroconn.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvevia.aeroconn.R;

public class ColorPickerView extends LinearLayout {
	/**
	 * The picked color as ARGB; written by applyColor, applyColorNoHue and wheel touches, and read
	 * by every control.
	 */
	private int color;
	private int initialColor;
	/**
	 * Fully saturated, full-value color for the wheel's current hue; the square's shaders are
	 * built from it and the S and V bars take their hue from it.
	 */
	private int hueColor;
	
	private FrameLayout currentColorView;
	
	private RelativeLayout detailsLayout;
	private ColorWheelView colorWheel;
	
	private SeekBar redSeek;
	private SeekBar greenSeek;
	private SeekBar blueSeek;
	private SeekBar saturationSeek;
	private SeekBar valueSeek;

	private TextView redText;
	private TextView greenText;
	private TextView blueText;
	private TextView saturationText;
	private TextView valueText;
	
	private EditText hexInput;
	
	/**
	 * True while code, not the user, is writing into the seek bars or hex field; the seek and hex
	 * listeners do nothing while it is set.
	 */
	private boolean updating = false;
	
	private OnColorChangedListener listener;
	
	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}
	
	public ColorPickerView(Context context, OnColorChangedListener colorChangedListener, int initialColor) {
		super(context);

		this.initialColor = initialColor;
		this.color = initialColor;
		this.hueColor = initialColor;

		// advanced color picker
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_color_picker_kw, this);
		
		FrameLayout circleContainer = (FrameLayout)findViewById(R.id.circleContainer);
		detailsLayout = (RelativeLayout)findViewById(R.id.lDetails);
		FrameLayout initialColorView = (FrameLayout)findViewById(R.id.lInitial);
		currentColorView = (FrameLayout)findViewById(R.id.lCurrent);
		redSeek = (SeekBar)findViewById(R.id.seekR);
		greenSeek = (SeekBar)findViewById(R.id.seekG);
		blueSeek = (SeekBar)findViewById(R.id.seekB);
		saturationSeek = (SeekBar)findViewById(R.id.seekS);
		valueSeek = (SeekBar)findViewById(R.id.seekV);
		redText = (TextView)findViewById(R.id.tvValueR);
		greenText = (TextView)findViewById(R.id.tvValueG);
		blueText = (TextView)findViewById(R.id.tvValueB);
		saturationText = (TextView)findViewById(R.id.tvValueS);
		valueText = (TextView)findViewById(R.id.tvValueV);

		// The wheel must exist before setColor, which calls colorWheel.applyColor; its setup also
		// reads initialColor, so that field is assigned first.
		colorWheel = new ColorWheelView(context);
		colorWheel.setListener(colorChangedListener);
		// Seek bar progress is written here before the seek listener is attached below, so these
		// writes fire no color changes.
		setColor(initialColor);
		
		circleContainer.addView(colorWheel);
		
		initialColorView.setBackgroundColor(this.initialColor);
		currentColorView.setBackgroundColor(this.color);

		hexInput = (EditText)findViewById(R.id.editText1);
	    // An opaque color prints as eight hex digits, e.g. 0xFF336699 gives #ff336699, which
	    // Color.parseColor reads as #AARRGGBB.
	    hexInput.setText("#"+ (Integer.toHexString(this.initialColor)));
		// Added after setText, so the first text is not parsed back into setColor.
		hexInput.addTextChangedListener(hexWatcher);

	    redSeek.setOnSeekBarChangeListener(seekListener);
		greenSeek.setOnSeekBarChangeListener(seekListener);
		blueSeek.setOnSeekBarChangeListener(seekListener);
		saturationSeek.setOnSeekBarChangeListener(seekListener);
		valueSeek.setOnSeekBarChangeListener(seekListener);
	}

	public void setDetailsVisible(boolean visible) {
		// GONE also removes the details panel from layout, not only from sight.
		if (visible) detailsLayout.setVisibility(View.VISIBLE);
		else detailsLayout.setVisibility(View.GONE);
	}
	
	public boolean isDetailsVisible() {
		return (detailsLayout.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Moves the wheel to color, recomputing its hue and shaders, then syncs all five seek bars and
	 * their labels; the hex field is left alone.
	 */
	public void setColor(int color) {
		colorWheel.applyColor(color);
		setColorProgress(color);
	}
	
	/**
	 * Syncs bars and labels only. Saturation and value are scaled to 0..100 and truncated, so a
	 * saturation of 0.756 shows as 75. Callers that must not react to the bar changes set updating
	 * first.
	 */
	public void setColorProgress(int color) {
		redSeek.setProgress(Color.red(color));
		greenSeek.setProgress(Color.green(color));
		blueSeek.setProgress(Color.blue(color));
		
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		saturationSeek.setProgress((int)(hsv[1] * 100));
		valueSeek.setProgress((int)(hsv[2] * 100));

		redText.setText(redSeek.getProgress()+"");
		greenText.setText(greenSeek.getProgress()+"");
		blueText.setText(blueSeek.getProgress()+"");
		saturationText.setText(saturationSeek.getProgress()+"");
		valueText.setText(valueSeek.getProgress()+"");
	}
	
	private TextWatcher hexWatcher = new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3) {
	    }
	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	            int arg3) {
	    }
	    @Override
	    public void afterTextChanged(Editable arg0) {
	        if (!updating) {
	            String hexcolor = arg0.toString();
	            try {
	                // Accepts text with or without the leading #; partial or invalid text makes
	                // parseColor throw and the edit is ignored by the catch below.
	                if(hexcolor.length() > 0 && hexcolor.charAt(0) != '#') {
	                    hexcolor = "#"+ hexcolor;
	                }

	                int acolor = Color.parseColor(hexcolor);

	                // Blocks the seek listener while setColor rewrites the bars.
	                updating = true;
	                setColor(acolor);
	                listener.onColorChanged(color);
	                updating = false;

	            } catch (Exception e) {
	                // invalid color text is ignored
	            }
	        }
	    }
	};
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The previous flag is restored rather than cleared, so an outer writer that had set
			// it keeps it.
			boolean wasUpdating = updating;
			updating = true;
			// apply color changes to EditText
		    hexInput.setText("#"+ (Integer.toHexString(color)));
		    updating = wasUpdating;
		    listener.onColorChanged(color);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar sb, int progress, boolean isTouch) {
			if (!updating) {
				// nextColor stays equal to color if the bar's id matches no case.
				int nextColor = color;
				int id = sb.getId();
				int a = Color.alpha(color);
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				
				switch (id) {
					// An RGB change can change the hue, so applyColor recomputes hueColor and
					// rebuilds the square.
					case R.id.seekR:
						redText.setText(progress + "");
						red = sb.getProgress();
						nextColor = Color.argb(a, red, green, blue);
						colorWheel.applyColor(nextColor);
						break;
					case R.id.seekG:
						greenText.setText(progress + "");
						green = sb.getProgress();
						nextColor = Color.argb(a, red, green, blue);
						colorWheel.applyColor(nextColor);
						break;
					case R.id.seekB:
						blueText.setText(progress + "");
						blue = sb.getProgress();
						nextColor = Color.argb(a, red, green, blue);
						colorWheel.applyColor(nextColor);
						break;
					// S and V take the hue from hueColor, not from color: a gray or black color
					// reports hue 0, so reading it back would lose the wheel's hue once saturation
					// or value reached zero. Progress is divided by 100, so a bar at 40 gives 0.4,
					// and applyColorNoHue then moves the dot without rebuilding shaders.
					case R.id.seekS:
						saturationText.setText(progress + "");
						float[] hueHsv = new float[3];
						Color.colorToHSV(hueColor, hueHsv);
						float hue = hueHsv[0];
						float[] hsv = new float[3];
						Color.colorToHSV(color, hsv);
						hsv[0] = hue;
						hsv[1] = (float)sb.getProgress() / 100;
						nextColor = Color.HSVToColor(a, hsv);
						colorWheel.applyColorNoHue(nextColor);
						break;
					case R.id.seekV:
						valueText.setText(progress + "");
						float[] hueHsv2 = new float[3];
						Color.colorToHSV(hueColor, hueHsv2);
						float hue2 = hueHsv2[0];
						float[] hsv2 = new float[3];
						Color.colorToHSV(color, hsv2);
						hsv2[0] = hue2;
						hsv2[2] = (float)sb.getProgress() / 100;
						nextColor = Color.HSVToColor(a, hsv2);
						colorWheel.applyColorNoHue(nextColor);
						break;
				}

				// Syncs every bar and label to the new color under updating, so the progress
				// callbacks this causes are skipped.
				updating = true;
				setColorProgress(nextColor);
				updating = false;
			}
		}		
	};
	
	/**
	 * Draws the hue ring and the saturation/value square, handles touches on both, and maps colors
	 * to a dot position in the square, all in coordinates relative to the view center.
	 */
	private class ColorWheelView extends View {
		/**
		 * Hue stops used by both the ring shader and interpolateColors; the first and last are
		 * equal so the ring closes without a seam.
		 */
		private final int[] SWEEP_COLORS = new int[] {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
		
		private int preferredSize;
		private Paint ringPaint;
		private int dotRadius = 10;
		private int dotX = 0;
		private int dotY = 0;

		// initial center - correct center is set in onSizeChanged()
		private int centerX = 180;
		private int centerY = 180;

		private float ringRadius;
		private int centerHitRadius;
		private float innerRadius;

		private RectF ringBounds;

		private int steps;
		/**
		 * One entry per square column, indexes 0 through steps inclusive, so steps must stay at or
		 * below 1023.
		 */
		private int[] colorCache = new int[1024];
		private Shader[] shaderCache = new Shader[1024];

		private Paint indicatorPaint;
		private Paint outlinePaint;

		/**
		 * Set on ACTION_DOWN and kept for the whole drag, so a drag that starts in the square
		 * never changes the hue, even if it leaves the square.
		 */
		private boolean touchInCenter;

		public ColorWheelView(Context context) {
			super(context);
			setup();
		}

		private void setup() {
			SweepGradient sweepGradient = new SweepGradient(0, 0, SWEEP_COLORS, null);
			// screen size in dp
			float d = getResources().getDisplayMetrics().density;
			// Screen size in dp, used only for the tablet check below.
			int height = (int)(getResources().getDisplayMetrics().heightPixels / d);
			int width = (int)(getResources().getDisplayMetrics().widthPixels / d);
			dotRadius = (int)(7 * d);

			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setShader(sweepGradient);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth((int)(10 * d));

			indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			indicatorPaint.setColor(initialColor);
		    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    outlinePaint.setStyle(Paint.Style.STROKE);
		    outlinePaint.setColor(0xFF000000);

		    // With density 2 this is (212.49998 + 10) * 2, truncated to 444 px; with density 2 and
		    // more than 600 dp on the short side it grows to at least 720.
		    preferredSize = (int)((212.49998f + 10 * d * 0.5f) * 2);
		    // adjust preferredSize for tablets
		    if ((d >= 2.0) && (Math.min(height, width) > 600)) {
		    	preferredSize = Math.max(preferredSize, (int)(d * 360));
		    }
		    
			// Provisional geometry from the default center of 180: at density 2 the stroke is 20
			// px, so ringRadius is 170, steps 204, innerRadius 102 and centerHitRadius 108.
			ringRadius = centerX - ringPaint.getStrokeWidth() * 0.5f;
		    ringBounds = new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius);

		    steps = (int)(2 * ringRadius * 0.6f);
		    innerRadius = ringRadius * 0.6f;
		    
			buildShaders(steps);

		    centerHitRadius = (int)(ringRadius * 0.64f);

		    // Puts the dot at the square's top right corner until a color is applied.
		    dotX = (int)innerRadius;
		    dotY = (int)(-innerRadius);
		}

		public void setListener(OnColorChangedListener listener) {
			// Stores into the outer view's listener field, which the seek and hex listeners also
			// call.
			ColorPickerView.this.listener = listener;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// size changes when view is drawn - correct center is set here
			centerX = w / 2;
			centerY = h / 2;

			// Ring and square scale to the smaller half-dimension; for a 400 by 400 view at
			// density 2, ringRadius is 190, steps 228 and innerRadius 114.
			ringRadius = Math.min(centerX, centerY) - ringPaint.getStrokeWidth() * 0.5f;
		    ringBounds = new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius);

		    steps = (int)(2 * ringRadius * 0.6f);
		    innerRadius = ringRadius * 0.6f;
		    
			buildShaders(steps);

		    centerHitRadius = (int)(ringRadius * 0.64f);

			// Re-places the dot for the new steps, using the shaders just rebuilt from hueColor.
			applyColorNoHue(color);			
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
			int wSize = MeasureSpec.getSize(widthMeasureSpec);
			int hMode = MeasureSpec.getMode(heightMeasureSpec);
			int hSize = MeasureSpec.getSize(heightMeasureSpec);
			// larger of the padded width and height
			int pl = getPaddingLeft();
			int pr = getPaddingRight();
			int maxSize = hSize - getPaddingTop() - getPaddingBottom();
			if ((wSize - pl - pr) >= maxSize) {
				maxSize = (wSize - pl - pr);
			}

			int chosenWidth, chosenHeight;
			// AT_MOST caps preferredSize by the offered size, EXACTLY takes the offered size and
			// UNSPECIFIED takes maxSize; each axis is chosen on its own, so the view need not be
			// square.
			switch (wMode) {
				case View.MeasureSpec.AT_MOST:
					chosenWidth = Math.min(preferredSize, wSize);
					break;
				case View.MeasureSpec.EXACTLY:
					chosenWidth = wSize;
					break;
				case View.MeasureSpec.UNSPECIFIED:
				default:
					chosenWidth = maxSize;
			}
			switch (hMode) {
				case View.MeasureSpec.AT_MOST:
					chosenHeight = Math.min(preferredSize, hSize);
					break;
				case View.MeasureSpec.EXACTLY:
					chosenHeight = hSize;
					break;
				case View.MeasureSpec.UNSPECIFIED:
				default:
					chosenHeight = maxSize;
			}
			
			setMeasuredDimension(chosenWidth, chosenHeight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// All drawing below is relative to the center.
			canvas.translate(centerX, centerY);
			canvas.drawOval(ringBounds, ringPaint);
			
			// draw current result
			currentColorView.setBackgroundColor(color);
			
			// Each column is a vertical line from -innerRadius to innerRadius, shaded from
			// colorCache[i] at the top to black at the bottom; columns move from white at the left
			// toward the hue at the right.
			for (int i = 0; i < steps; i++) {
				indicatorPaint.setShader(shaderCache[i]);
				canvas.drawLine(i + -innerRadius, -innerRadius, i + -innerRadius, innerRadius, indicatorPaint);
			}
			
			indicatorPaint.setShader(null);
			// The dot is an outline ring of radius 7 dp at the current square position.
			canvas.drawCircle(dotX, dotY, dotRadius, outlinePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Shifted to the center to match the canvas translation in onDraw.
			float x = event.getX() - centerX;
			float y = event.getY() - centerY;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchInCenter = false;
					// Held true through the whole drag. On ACTION_UP or ACTION_CANCEL the hex text
					// and seek bars are then written without their listeners reacting.
					updating = true;
					// Asks the view two levels up and its ancestors not to intercept the rest of
					// this gesture.
					getParent().getParent().requestDisallowInterceptTouchEvent(true);

					// check if touch started inside center circle
					if (x > -centerHitRadius && x < centerHitRadius &&
								y > -centerHitRadius && y < centerHitRadius) {
						// The hit box is a square of half-width centerHitRadius, a little larger
						// than the drawn square, so touches just outside it still pick saturation
						// and value.
						touchInCenter = true;
					} // no break on purpose
					
				case MotionEvent.ACTION_MOVE:
					if (touchInCenter) {
						// Clamped to plus or minus innerRadius so the indexes in currentColor stay
						// inside the cache.
						dotX = (int)x;
						dotY = (int)y;

						if (dotX > innerRadius) dotX = (int)innerRadius;
						if (dotX < -innerRadius) dotX = (int)(-innerRadius);
						if (dotY > innerRadius) dotY = (int)innerRadius;
						if (dotY < -innerRadius) dotY = (int)(-innerRadius);

						color = currentColor();
						invalidate();
					} else {
						// With y pointing down, atan2 grows clockwise, the same way the sweep
						// gradient runs, so the hue under the finger matches the ring. The angle
						// becomes a fraction of a full turn in 0..1; straight below the center
						// gives 0.25.
						float angle = (float) Math.atan2(y, x);
						float fraction = angle / 6.283185f;
						if (fraction < 0) fraction += 1;

						hueColor = interpolateColors(SWEEP_COLORS, fraction);
						// Repaints the square for the new hue; the dot stays put, so saturation
						// and value are kept.
						buildShaders(steps);
						color = currentColor();
						invalidate();
					}

					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Only the end of the drag, a release or a cancel, reports the color. Moves
					// update the view alone.
					listener.onColorChanged(color);

					// copy
					hexInput.setText("#"+ (Integer.toHexString(color)));
					setColorProgress(color);
					updating = false;

					touchInCenter = false;
					invalidate();
					// Reports the finished gesture as a click.
					performClick();
					break;
			}
			
			// Returning true keeps this view receiving the rest of the gesture, including moves
			// outside its bounds.
			return true;
		}

		@Override
		public boolean performClick() {
			super.performClick();
			return true;
		}

		/**
		 * Reads the column under dotX from colorCache and darkens each channel in proportion to
		 * how far dotY is below the top. With steps 228, a dot at (0, -57) uses column 114 and row
		 * 57, so each channel keeps about three quarters of its value. The result is opaque, since
		 * Color.rgb sets alpha to 255.
		 */
		private int currentColor() {
			int color;
			int H = dotX + steps / 2;
			int S = dotY + steps / 2;
			color = colorCache[H];
			int r = Color.red(colorCache[H]);
			int g = Color.green(colorCache[H]);
			int b = Color.blue(colorCache[H]);
			float f = r / (float)steps;
			r = r - (int) (S * f);
			f = g / (float)steps;
			g = g - (int) (S * f);
			f = b / (float)steps;
			b = b - (int) (S * f);
			color = Color.rgb(r, g, b);

			return color;
		}
		
		/**
		 * Places the dot for color and makes its hue the wheel's hue. Saturation maps to x and
		 * value to y, both centered on the square: with steps 228, saturation 0.5 and value 0.75
		 * give dotX 0 and dotY -57. The alpha of color is kept in the color field.
		 */
		protected void applyColor(int color) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			dotY = (int)((steps / 2) - (hsv[2] * steps));
			dotX = (int)((hsv[1] * steps) - (steps / 2));

			hsv[1] = 1;
			hsv[2] = 1;
			hueColor = Color.HSVToColor(hsv);
			ColorPickerView.this.color = color;
			
		    buildShaders(steps);
			invalidate();
		}

		/**
		 * Same dot placement as applyColor, but hueColor and the shaders are kept, so a color
		 * whose hue reads as 0, like gray, does not reset the square.
		 */
		protected void applyColorNoHue(int color) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			dotY = (int)((steps / 2) - (hsv[2] * steps));
			dotX = (int)((hsv[1] * steps) - (steps / 2));

			ColorPickerView.this.color = color;
			
			invalidate();
		}

		/**
		 * Fills columns 0 through steps: column i blends linearly from white at 0 to hueColor at
		 * steps, and gets a vertical gradient from that color to black across the square's height.
		 * For pure red with steps 228, green and blue drop by 255/228 per column and reach 0 at
		 * the last one.
		 */
		private void buildShaders(int steps) {
			int color = hueColor;
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			float f = (255 - r) / (float)steps;
			float fg = (255 - g) / (float)steps;
			float fb = (255 - b) / (float)steps;

			for (int i = 0; i <= steps; i++) {
				int r1 = (int) (i * f);
				int g1 = (int) (i * fg);
				int b1 = (int) (i * fb);
				colorCache[i] = Color.rgb(255 - r1, 255 - g1, 255 - b1);

				int[] shadercolors = new int[]{colorCache[i], 0xFF000000};
				shaderCache[i] = new LinearGradient(0, (int)-innerRadius, 0, (int)innerRadius, shadercolors, null, Shader.TileMode.REPEAT);
			}
		}

		private int lerpChannel(int a, int b, float p) {
		    // Blends one channel from a toward b by p in 0..1, rounded to the nearest integer.
		    return (a + Math.round((b-a) * p));
		}
		        
	    /**
	     * Maps unit in 0..1 onto evenly spaced stops. With seven stops, 0.25 gives p 1.5, so index
	     * 1 and p 0.5: halfway between the second and third stops. Values at or past the ends
	     * return the end stops, which also keeps index + 1 in range.
	     */
	    private int interpolateColors(int[] colors, float unit) {
	        if (unit <= 0) return colors[0];
	        if (unit >= 1) return colors[colors.length - 1];

	        float p = unit * (colors.length - 1);
	        int index = (int)p;
	        p -= index;

	        int c0 = colors[index];
	        int c1 = colors[index + 1];

	        return Color.argb(
	            lerpChannel(Color.alpha(c0), Color.alpha(c1), p),
	            lerpChannel(Color.red(c0), Color.red(c1), p),
	            lerpChannel(Color.green(c0), Color.green(c1), p),
	            lerpChannel(Color.blue(c0), Color.blue(c1), p));
	    }
	}
}
