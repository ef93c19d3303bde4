package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the obfuscated ad request (com.google.android.gms.ads.b_2) and its builder b_2.a; nothing is sent anywhere.
public class b_2 {

	// Test-device id for the emulator.
	public static final String a_4 = "EMULATOR";

	final List<String> testDevices;

	private b_2(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	// Builder of an ad request.
	public static class a {

		private final List<String> testDevices = new ArrayList<String>();

		// Adds a test device.
		public a b(String testDevice) {
			testDevices.add(testDevice);
			return this;
		}

		// Builds the request.
		public b_2 a() {
			return new b_2(new ArrayList<String>(testDevices));
		}
	}
}
