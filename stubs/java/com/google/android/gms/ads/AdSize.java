package com.google.android.gms.ads;

// Stand-in for the ad size (com.google.android.gms.ads.AdSize): width and height in dp.
public class AdSize {

	// Banner, 320x50 dp.
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
