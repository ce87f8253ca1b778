package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltarix.little_word_activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.TestSupport;
import app.dictionary.Dictionary;

/** The ways in from the first screen, by touch, on a phone of 360 × 740 dp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class PhoneWalkTest {

	/** Touches the middle of the view through its window, as a finger does, and runs what the touch posts. */
	private static void tap(View view) {
		View window = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A list row takes its click after the pressed state has shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
	}

	/** Each shown control and text of the window has a size and, unless it scrolls, lies inside the window. */
	private static void fits(String screen, View window) {
		for (View view : TestSupport.find(window, View.class)) {
			boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
			if (!view.isShown() || view.getId() == View.NO_ID || !(view.hasOnClickListeners() || text))
				continue;
			String name = screen + " " + (view.getId() >>> 24 == 0 ? "#" + view.getId() : view.getResources().getResourceEntryName(view.getId()));
			assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
			boolean scrolls = false;
			for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent())
				scrolls |= parent instanceof ScrollView || parent instanceof HorizontalScrollView || parent instanceof AbsListView;
			int[] at = new int[2];
			view.getLocationInWindow(at);
			assertTrue(name + " is off the screen", scrolls || (at[0] >= 0 && at[1] >= 0
					&& at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight()));
		}
	}

	/** Builds the screen the activity started, as Android would, and checks that it fits. */
	@SuppressWarnings("unchecked")
	private static Activity open(Activity from) throws Exception {
		Intent next = TestSupport.nextStarted(from);
		assertNotNull(next);
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		TestSupport.idle();
		fits(screen.getLocalClassName(), screen.getWindow().getDecorView());
		return screen;
	}

	@Test
	public void everyHomeButtonIsTouchedAndItsScreenFits() throws Exception {
		TestSupport.reset();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		// A starred word and a wrong record, so the starred and wrong-record lists open rather than close empty.
		Dictionary.getInstance().findEntry("你好").put("Mk", "1");
		Dictionary.getInstance().findEntry("你好").put("Ne", "1");
		fits("home", home.getWindow().getDecorView());
		// The home screen's own start asks for a permission; that request is not a screen of the walk.
		shadowOf(home).getNextStartedActivity();
		int[] opening = {R.id.btnMainPage, R.id.btnMyDrive, R.id.btnTranslate, R.id.btnCollectPage, R.id.btnWrongRec,
				R.id.btnRadicalChar, R.id.btnMyClassify, R.id.btnMyFolder, R.id.btnLearningPlan, R.id.btnLearningRecord, R.id.btnSetting};
		for (int button : opening) {
			tap(home.findViewById(button));
			open(home);
		}

		// A level from the HSK dialog opens its word list.
		tap(home.findViewById(R.id.btnSysClassify));
		tap(TestSupport.latestDialog().getListView().getChildAt(1));
		assertEquals(explain_activity.class, open(home).getClass());

		// Testing all words: the test picker, then a free game after its item count.
		tap(home.findViewById(R.id.btnTesting));
		tap(TestSupport.latestDialog().getListView().getChildAt(3));
		PopupWindow picker = TestSupport.shownPopup();
		fits("test picker", picker.getContentView().getRootView());
		ViewGroup grid = picker.getContentView().findViewById(R.id.gv_test_picker);
		tap(grid.getChildAt(1));
		tap(TestSupport.latestDialog().getListView().getChildAt(0));
		assertEquals(little_word_activity.class, open(home).getClass());
	}
}
