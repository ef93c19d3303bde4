package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.List;

import com.jjoe64.graphview.GraphView.GraphViewData;

// Stand-in for the GraphView library's data series (com.jjoe64.graphview.GraphViewSeries): points plus an optional
// line style.
public class GraphViewSeries {

	// Colour of a series without a style (blue).
	static final int DEFAULT_COLOR = 0xFF0000FF;

	// Line style of a series: the line colour.
	public static class GraphViewSeriesStyle {
		/**
		 * Only the colour is kept here, while the library's style also has a line thickness.
		 */
		public int color = DEFAULT_COLOR;
	}

	final GraphViewSeriesStyle style;
	GraphViewData[] points;
	final List<GraphView> charts = new ArrayList<GraphView>();

	// The name is not drawn (the chart has no legend).
	public GraphViewSeries(String name, GraphViewSeriesStyle style, GraphViewData[] points) {
		this.style = style;
		this.points = points;
	}

	public GraphViewSeries(GraphViewData[] points) {
		this(null, null, points);
	}

	// Replaces the data and redraws every chart showing this series (main thread only).
	public void resetData(GraphViewData[] points) {
		this.points = points;
		for (GraphView chart : charts) {
			chart.invalidate();
		}
	}
}
