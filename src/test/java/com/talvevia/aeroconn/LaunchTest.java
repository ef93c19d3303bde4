/*
 * One test of a first launch and a recreate: the service request, the stored launch counter and
 * times, the ad view, and the pager restored to the saved page with both fragments.
 */
package com.talvevia.aeroconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.talvevia.aeroconn.ui.InfoActivity;
import com.talvevia.aeroconn.ui.TrafficFragment;
import com.talvevia.aeroconn.ui.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchStartsServiceStoresTimesAndRestoresLastPage() {
		SharedPreferences prefs = AppHost.app().getSharedPreferences("com.talvevia.aeroconn", Context.MODE_PRIVATE);
		// Stored before launch so the pager must open on page 1 instead of 0.
		prefs.edit().putInt("lastPage", 1).commit();
		ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class).setup();
		InfoActivity activity = controller.get();

		// Robolectric only queues started services, so the intent can be read here without
		// AeroService running.
		Intent service = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(AeroService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("isActivity", false));
		assertEquals(1, prefs.getLong("launchCount", 0));
		assertTrue(prefs.getLong("timeBoot", 0) > 0);
		// On the first launch the boot and start times are the same value.
		assertEquals(prefs.getLong("timeBoot", 0), prefs.getLong("timeStart", 0));
		assertTrue(((LinearLayout) activity.findViewById(R.id.llAds)).getChildAt(0) instanceof AdView);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getChildCount());
		// Tags follow the pager adapter's form android:switcher:<pager id>:<position>.
		assertTrue(activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0") instanceof WebFragment);
		assertTrue(activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1") instanceof TrafficFragment);

		// Recreating counts as another launch, giving 2, and the pager rebuilds both pages.
		controller.recreate();
		assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getChildCount());
		assertEquals(2, prefs.getLong("launchCount", 0));
	}
}
