// Stand-in (stubs/): the host that starts the app, under Robolectric.
package com.fennotra.deltanotetuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start under Robolectric, doing the host's part: grants RECORD_AUDIO as the user would,
 * plays the tone of -Dtone (Hz, default 440) through ToneMicrophone, starts TunerActivity on a
 * 480x800 screen and picks the menu items whose titles -Dmenu lists (comma-separated). Then it
 * shows each display for about a second and writes the window to target/run/DISPLAY.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class TunerRun {

	@Test
	public void run() throws Exception {
		ActivityController<TunerActivity> controller = start(Double.parseDouble(System.getProperty("tone", "440")), System.getProperty("menu", "").split(","));
		TunerActivity activity = controller.get();

		File dir = new File("target/run");
		dir.mkdirs();
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == R.id.display) {
				pick(activity, item.getTitle().toString());
				listen(1000);
				File file = new File(dir, activity.getResources().getResourceEntryName(item.getItemId()) + ".png");
				try (OutputStream out = new FileOutputStream(file)) {
					draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println(file.getPath());
			}
		}
		controller.pause().stop().destroy();
	}

	/**
	 * Grants RECORD_AUDIO, plays the tone, starts TunerActivity and picks the menu items with the
	 * given titles.
	 */
	public static ActivityController<TunerActivity> start(double tone, String... menu) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ToneMicrophone.install(tone);
		ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
		// The options menu is made on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		for (String title : menu) {
			if (!title.isBlank()) {
				pick(controller.get(), title.trim());
			}
		}
		return controller;
	}

	/**
	 * Picks the item of the activity's options menu that has the given title.
	 */
	public static void pick(TunerActivity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return;
			}
		}
		throw new IllegalArgumentException("No menu item " + title);
	}

	/**
	 * Lets the audio thread run for the given time while the main looper handles its results.
	 */
	public static void listen(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Draws the view into a bitmap of its size.
	 */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
