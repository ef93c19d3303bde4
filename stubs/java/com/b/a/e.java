package com.b.a;

// Stand-in for the obfuscated chart library's style (com.b.a.e): label text size and label colours.
public class e {

	float textSize = 24f;
	int horizontalColor = 0xFF000000;
	int verticalColor = 0xFF000000;

	// Sets the label text size (pixels).
	public void a(float size) {
		textSize = size;
	}

	// Sets the horizontal (x axis) label colour.
	public void c(int color) {
		horizontalColor = color;
	}

	// Sets the vertical (y axis) label colour.
	public void a(int color) {
		verticalColor = color;
	}
}
