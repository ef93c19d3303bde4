/*
 * Runs as a single Robolectric test with native graphics so views really draw. The portal and a
 * mobile network are set before launch, and two traffic samples let the service compute a speed.
 * The pager and decor view are read only after both waits succeed.
 */
package com.talvevia.aeroconn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import portal.PortalServer;

/**
 * Starts the app under Robolectric as the launcher would: InfoActivity from its launcher intent,
 * with the host's part added (creating the AeroService the activity starts), the portal stand-in
 * up and the svc stand-in on PATH. Prints what the screen shows and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		PortalServer portal = new PortalServer();
		portal.start();
		AppHost.mobile();
		AppHost.traffic(5200000, 830000, 4100000, 610000);
		ActivityController<InfoActivity> controller = AppHost.launch();
		AppHost.waitFor(() -> !AppHost.webPage(controller.get()).isEmpty());
		// Raising the counters after the first page has loaded (total received goes from 5200000
		// to 5450000, 250000 bytes more) gives the service a difference to turn into a speed, and
		// the next wait holds until rxSpeed becomes positive.
		AppHost.traffic(5450000, 860000, 4350000, 640000);
		AppHost.waitFor(() -> AeroService.rxSpeed > 0);
		View pager = controller.get().findViewById(R.id.pager);
		ViewGroup pages = (ViewGroup) pager;
		for (int p = 0; p < pages.getChildCount(); p++) {
			System.out.println("== page " + p + " ==");
			print(pages.getChildAt(p));
		}
		System.out.println("== web view: " + AeroService.pageUrl + " ==");
		System.out.println(AppHost.webPage(controller.get()));
		View screen = controller.get().getWindow().getDecorView();
		// Bitmap.createBitmap throws for a zero width or height, so this needs the decor view
		// already laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen saved to target/main-screen.png ==");
		portal.stop();
	}

	/**
	 * Walks depth first; an invisible or gone view hides its whole subtree, and text views with
	 * empty text print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
				print(((ViewGroup) view).getChildAt(c));
			}
		}
	}
}
