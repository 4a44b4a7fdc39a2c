/*
 * Starts Overclock, walks through the screens named in -Dclicks and reports the last one shown.
 * After each click, the recorded intent, if any, is built into the next activity. The final
 * screen's visible texts are printed to standard output, and its decor view is drawn into a PNG
 * under basedir/target. Native graphics and the 360x640 dp qualifier give the drawing real pixels
 * at a fixed size.
 */
package com.valdaza.droidx.overclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the app on the stand-in phone
 * the way Android does, clicks the view ids given in -Dclicks in turn, prints the texts of the
 * screen that is shown last and saves its picture as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone.fresh();
		Activity screen = Robolectric.buildActivity(Overclock.class).setup().get();
		// An unset property splits into one empty entry, which is skipped, so no click happens.
		for (String click : System.getProperty("clicks", "").split(",")) {
			if (click.isEmpty()) continue;
			Phone.settle(300);
			// Each entry is an R.id field name looked up by reflection; an unknown name throws
			// NoSuchFieldException.
			screen.findViewById(R.id.class.getField(click).getInt(null)).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// A click that starts no activity leaves the current screen in place for the next
			// click.
			if (next != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(c, next).setup().get();
			}
		}
		// Waits 4000 ms so background loading can fill the screen before its texts are read.
		Phone.settle(4000);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the root must already have been laid
		// out.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		String png = System.getProperty("basedir") + "/target/screen.png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png);
	}

	private static void print(View v) {
		// A hidden view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			// Children are visited in order, depth first, so texts print in layout order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
