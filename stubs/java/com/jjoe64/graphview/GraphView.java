package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the chart view of the GraphView library (com.jjoe64.graphview.GraphView): draws its title, series
// and axis labels itself, each series as a line.
public abstract class GraphView extends View {

	// One (x, y) point of a series.
	public static class GraphViewData {

		final double x;
		final double y;

		public GraphViewData(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle style = new GraphViewStyle();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean scalable;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setMinimumHeight((int) (150 * context.getResources().getDisplayMetrics().density));
	}

	// Adds a series to the chart.
	public void addSeries(GraphViewSeries s) {
		series.add(s);
		s.charts.add(this);
		invalidate();
	}

	/**
	 * Only stored here; nothing zooms or scrolls, as the library's scalable chart does.
	 */
	public void setScalable(boolean scalable) {
		this.scalable = scalable;
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float text = style.textSize;
		paint.setTextSize(text);
		paint.setStyle(Paint.Style.FILL);

		// ranges: x from min to max x, y from 0 to the highest y (at least 1)
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 1;
		// The y axis here always starts at 0, while the library takes the lowest y of the data, so
		// negative values are drawn below the plot.
		for (GraphViewSeries s : series) {
			for (GraphViewData p : s.points) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
		}
		if (minX > maxX) {
			minX = 0;
		}
		if (maxX <= minX) {
			maxX = minX + 1;
		}

		String maxLabel = String.format("%.1f", maxY);
		float left = paint.measureText(maxLabel) + text / 2;
		float right = w - text / 2;
		float top = text * 2;
		float bottom = h - text * 1.5f;

		paint.setColor(style.verticalColor);
		paint.setTextAlign(Paint.Align.CENTER);
		if (title != null) {
			canvas.drawText(title, w / 2, text * 1.2f, paint);
		}
		paint.setTextAlign(Paint.Align.LEFT);
		// Only the two ends of each axis get a label and no grid is drawn, unlike the library.
		canvas.drawText(maxLabel, 0, top + text / 2, paint);
		canvas.drawText("0", 0, bottom, paint);
		paint.setColor(style.horizontalColor);
		canvas.drawText(String.format("%.0f", minX), left, h - text / 4, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(String.format("%.0f", maxX), right, h - text / 4, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(2f, text / 6));
		for (GraphViewSeries s : series) {
			Path path = new Path();
			for (int i = 0; i < s.points.length; i++) {
				float px = left + (float) ((s.points[i].x - minX) / (maxX - minX)) * (right - left);
				float py = bottom - (float) (s.points[i].y / maxY) * (bottom - top);
				if (i == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
			}
			paint.setColor(s.style != null ? s.style.color : GraphViewSeries.DEFAULT_COLOR);
			canvas.drawPath(path, paint);
		}
	}
}
