package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the ad request (com.google.android.gms.ads.AdRequest) and its builder; nothing is sent anywhere.
public class AdRequest {

	// Test-device id for the emulator.
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	/**
	 * Only stored here, while the library uses these ids to serve test ads.
	 */
	final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	// Builder of an ad request.
	public static class Builder {

		private final List<String> testDevices = new ArrayList<String>();

		// Adds a test device.
		public Builder addTestDevice(String testDevice) {
			testDevices.add(testDevice);
			return this;
		}

		// Builds the request.
		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}
