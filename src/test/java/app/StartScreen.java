/*
 * Finds the launcher activity through the package manager's launch intent and drives it through
 * setup with Robolectric, after TestSupport.reset gives fresh singletons. It runs the posted work,
 * then measures, lays out and draws the decor view at a fixed 1080 × 1920 into an ARGB bitmap
 * saved as PNG. Finally it prints the text of each shown, non-empty TextView in tree order.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program the way Android does: the manifest's launcher activity. Its first screen
 * is drawn to target/first-screen.png and its visible texts are printed.
 * Run: mvn -B -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = TestSupport.reset();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		// Runs the work the activity posted while starting, so the capture shows its result.
		TestSupport.idle();
		View root = activity.getWindow().getDecorView();
		// Measured and laid out at exactly the bitmap's size before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (TextView text : TestSupport.find(root, TextView.class))
			if (text.isShown() && text.getText().length() > 0)
				System.out.println(text.getText());
	}
}
