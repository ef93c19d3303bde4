package com.talvevia.aeroconn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvevia.aeroconn.ui.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, InfoActivity.class);
		ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, launch).setup();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AeroService.class, service).create().startCommand(0, 1);
		for (int i = 0; i < 100 && (AeroService.loading || AeroService.pageHtml.isEmpty()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View pager = controller.get().findViewById(R.id.pager);
		ViewGroup pages = (ViewGroup) pager;
		for (int p = 0; p < pages.getChildCount(); p++) {
			System.out.println("== page " + p + " ==");
			print(pages.getChildAt(p));
		}
		WebView web = (WebView) controller.get().findViewById(R.id.webView1);
		System.out.println("== web view: " + shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + " ==");
		System.out.println(shadowOf(web).getLastLoadDataWithBaseURL().data);
		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen saved to target/main-screen.png ==");
		portal.stop();
	}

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
