/*
 * Tests the test picker popup. open shows it over the activity content, finds its grid in the
 * latest popup window and lays the grid out so its children exist to click. The listener appends
 * the chosen activity class, order and title to picked, so an empty list means nothing was chosen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.dorvaren.R;
import com.taltarix.little_word_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TestPickerTest {
	private Activity activity;
	private final List<Object> picked = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private GridView open() {
		TestPickerPopup picker = new TestPickerPopup(activity, "HSK 1");
		picker.setListener((act, order, title) -> {
			picked.add(act);
			picked.add(order);
			picked.add(title);
		});
		picker.show(activity.findViewById(android.R.id.content));
		GridView grid = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gv_test_picker);
		// GridView creates child views only during layout, and getChildAt would return null
		// without these two calls.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 2000);
		return grid;
	}

	@Test
	public void offersTwelveModesAndPicksAFreeOneButNotALockedOne() {
		GridView grid = open();
		assertEquals(12, grid.getAdapter().getCount());
		// Multiple choice needs the purchase, which this install lacks.
		grid.getChildAt(0).performClick();
		assertEquals(activity.getString(R.string.need_purchase), ShadowToast.getTextOfLatestToast());
		assertTrue(picked.isEmpty());

		grid = open();
		grid.getChildAt(1).performClick();
		// The second mode opens little_word_activity with order 0 and the title "Little word".
		assertEquals(List.of(little_word_activity.class, 0, "Little word"), picked);
		// The stored mode order begins with the picked index 1 followed by the others, and that
		// order decides the grid's first item on the next open.
		assertTrue(AppUtils.getPreferences(activity).getString("TestPickerList", "").startsWith("1,0,2,"));
		// The picked mode now comes first.
		assertEquals(TestPickerPopup.TestMethod.eGame2, open().getAdapter().getItem(0));
	}
}
