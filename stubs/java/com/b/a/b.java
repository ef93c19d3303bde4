package com.b.a;

// Stand-in for the obfuscated chart library's data point holder (com.b.a.b): b_2 is one (x, y) point.
public class b {

	public static class b_2 {

		final double x;
		final double y;

		public b_2(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}
