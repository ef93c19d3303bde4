package com.google.android.gms.ads;

// Stand-in for the obfuscated ad size (com.google.android.gms.ads.c_2): width and height in dp.
public class c_2 {

	// Banner, 320x50 dp.
	public static final c_2 a = new c_2(320, 50);

	final int width;
	final int height;

	private c_2(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
