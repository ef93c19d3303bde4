package com.jjoe64.graphview;

// Stand-in for the GraphView library's chart style (com.jjoe64.graphview.GraphViewStyle): label text size and
// label colours.
public class GraphViewStyle {

	float textSize = 24f;
	int horizontalColor = 0xFF000000;
	int verticalColor = 0xFF000000;

	// Sets the label text size (pixels).
	public void setTextSize(float size) {
		textSize = size;
	}

	// Sets the horizontal (x axis) label colour.
	public void setHorizontalLabelsColor(int color) {
		horizontalColor = color;
	}

	// Sets the vertical (y axis) label colour.
	public void setVerticalLabelsColor(int color) {
		verticalColor = color;
	}
}
