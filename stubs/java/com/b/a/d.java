package com.b.a;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the obfuscated chart library's data series (com.b.a.d): points plus an optional line style.
public class d {

	// Colour of a series without a style (blue).
	static final int DEFAULT_COLOR = 0xFF0000FF;

	// Line style of a series; field a is the line colour.
	public static class a {
		public int a = DEFAULT_COLOR;
	}

	final a style;
	b.b_2[] points;
	final List<f> charts = new ArrayList<f>();

	// The name is not drawn (the chart has no legend).
	public d(String name, a style, b.b_2[] points) {
		this.style = style;
		this.points = points;
	}

	public d(b.b_2[] points) {
		this(null, null, points);
	}

	// Replaces the data and redraws every chart showing this series (main thread only).
	public void a(b.b_2[] points) {
		this.points = points;
		for (f chart : charts) {
			chart.invalidate();
		}
	}
}
