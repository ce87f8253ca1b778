/*
 * Offers a grid of test methods in a popup anchored to a view and reports the chosen method's
 * activity class, order and title to a PickListener. The TestMethod enum defines every choice, and
 * TestPickerAdapter lists them in an order restored from shared preferences under
 * "TestPickerList". A tap dismisses the popup, passes the lock state to AppUtils.runIfUnlocked,
 * and on success saves the picked method first in that list before notifying the listener. show()
 * sizes the grid for the screen orientation, places the popup below, above or centered on the
 * anchor, and positions the arrow and animation to match.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvaren.R;
import com.dorvaren.memory_test_activity;
import com.dorvaren.run_word_hdltest_activity;
import com.dorvaren.test_one_handle;
import com.taltarix.bubble_pop_activity;
import com.taltarix.compete_activity;
import com.taltarix.little_word_activity;
import com.taltarix.puzzle_word_activity;
import com.taltarix.spell_seven_activity;
import com.taltarix.type_shift_activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import app.dict.AppUtils;

public class TestPickerPopup extends PopupMenuBase {
	public interface PickListener {
		void onPicked(Class<?> act, int order, String title);
	}

	/**
	 * Each constant pairs an activity class with an order value that the listener receives, plus
	 * an icon, a title and a locked flag. Saved lists store ordinal(), so reordering or inserting
	 * constants changes what a stored list restores to.
	 */
	enum TestMethod {
		eGame1(test_one_handle.class, 1, R.drawable.icon_question,
				R.string.test_method_1, true), eGame2(little_word_activity.class,
				0, R.drawable.icon_little_word, R.string.test_method_2, false), eGame3(
				run_word_hdltest_activity.class, 1, R.drawable.icon_run_word,
				R.string.test_method_3, true), eGame4(test_one_handle.class,
				2, R.drawable.icon_type_word, R.string.test_method_4,
				true), eGame5(run_word_hdltest_activity.class, 2,
				R.drawable.icon_exchange, R.string.test_method_5, true), eGame6(
				memory_test_activity.class, 1, R.drawable.icon_purble_pairs2,
				R.string.test_method_6, false), eGame7(
				memory_test_activity.class, 2, R.drawable.icon_purble_pairs1,
				R.string.test_method_7, false), eGame8(compete_activity.class,
				0, R.drawable.icon_compete, R.string.test_method_8, false), eGame9(
				bubble_pop_activity.class, 0, R.drawable.icon_bubble,
				R.string.test_method_9, false), eGame10(spell_seven_activity.class,
				0, R.drawable.icon_spell_seven, R.string.test_method_10, false), eGame11(
				puzzle_word_activity.class, 0, R.drawable.icon_puzzle_word, R.string.test_method_11, false), eGame12(
				type_shift_activity.class, 0,
				R.drawable.icon_type_shift, R.string.test_method_12, false);

		Class<?> activityClass;

		int order;

		int iconRes;

		int titleRes;

		boolean locked;

		TestMethod(Class<?> act, int order, int icon, int text, boolean locked) {
			activityClass = act;
			this.order = order;
			iconRes = icon;
			titleRes = text;
			this.locked = locked;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}

	private PickListener listener;
	private Animation animStack;
	private LayoutInflater inflater;
	private int anchorMode;
	private boolean animate;
	private int lastMode;

	private GridView gridView;
	private ImageView arrowDown, arrowUp;
	private String title;

	public TestPickerPopup(Context context, String title) {
		super(context);
		// With a null title the constructor stops here, so no views are inflated or wired and the
		// inflater and animation stay null.
		if (title == null) {
			return;
		}
		this.title = title;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		animStack = AnimationUtils.loadAnimation(context, R.anim.rail);

		animStack.setInterpolator(t -> interpolator(t));

		initViews(R.layout.test_picker_dialog);
		anchorMode = 4;
		animate = true;
		lastMode = 0;
	}

	private static float interpolator(float t) {
		t *= 1.55f;
		t -= 1.1f;
		return 1.2f - t * t;
	}

	/**
	 * Persists the pick before notifying, and the title is resolved from the string resource. Any
	 * exception, including a missing adapter, is swallowed.
	 */
	private void pickMethod(TestMethod tm){
		try {
			TestPickerAdapter adapter = (TestPickerAdapter)gridView.getAdapter();
			adapter.record(tm);
			if(this.listener != null) {
				this.listener.onPicked(tm.activityClass, tm.order, context.getString(tm.getTitleRes()));
			}
		}catch (Exception e){}
	}

	/**
	 * The popup is dismissed before the lock check, so it closes whether or not the pick goes
	 * ahead. The lock state is passed negated as the unlocked flag, with the pick as the action to
	 * run.
	 */
	private void onItemPicked(AdapterView<?> adapterView, View view, int row, long id) {
		dismiss();
		try{
			final TestMethod tm = (TestMethod)gridView.getAdapter().getItem(row);
			AppUtils.runIfUnlocked((Activity)context, !tm.locked, () -> pickMethod(tm));
		}catch (Exception e){}
	}

	private void applyAnimationStyle(int screenWidth, int requestedX, int arrowId) {
		// Unlike SearchPopup, the arrow id picks PopUp or PopDown. An arrowResId of 0 (no arrow,
		// popup centered) falls to the PopDown styles.
		int idx = requestedX - ((arrowId==R.id.arrow_down) ? arrowDown.getMeasuredWidth() : arrowUp.getMeasuredWidth()) / 2;

		switch(anchorMode) {
			case 2: popupWindow.setAnimationStyle((arrowId==R.id.arrow_down) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
				break;

			case 3: popupWindow.setAnimationStyle((arrowId==R.id.arrow_down) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
				break;

			case 1: popupWindow.setAnimationStyle((arrowId==R.id.arrow_down) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
				break;

			case 4:
				if(idx <= screenWidth / 4) {
					//1/4
					popupWindow.setAnimationStyle((arrowId==R.id.arrow_down) ? R.style.Animations_PopUpMenu_Left
							: R.style.Animations_PopDownMenu_Left);
				} else if(idx > screenWidth/4 && idx < (screenWidth/4)*3) {
					//1/4 ~ 3/4

					popupWindow.setAnimationStyle((arrowId==R.id.arrow_down) ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
				} else {
					popupWindow.setAnimationStyle((arrowId==R.id.arrow_down) ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
				}
				break;
		}

	}

	private void initViews(int actionsResId) {

		contentView = inflater.inflate(actionsResId, null);
		gridView = (GridView) contentView.findViewById(R.id.gv_test_picker);

		arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

		// The title bar, title text, adapter and item click handler are set up only when the
		// layout contains the grid.
		if (gridView != null ) {
			contentView.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
			//set the title text
			TextView tv = (TextView) contentView.findViewById(R.id.test_title);
			tv.setText(title);
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(new TestPickerAdapter());
			gridView.setOnItemClickListener((adapterView, view, row, id) -> onItemPicked(adapterView,view,row,id));
		}

		setContent(contentView);
	}

	private class TestPickerAdapter extends BaseAdapter {

		ArrayList<TestMethod> items = new ArrayList<TestMethod>();

		/**
		 * Rebuilds the display order from a comma-separated list of enum ordinals, for example
		 * "4,0,1,…". StringTokenizer skips empty tokens, so the trailing comma written by record()
		 * is harmless.
		 */
		TestPickerAdapter(){
			SharedPreferences sp = AppUtils.getPreferences(context);
			String s = sp.getString("TestPickerList", "");
			StringTokenizer st = new StringTokenizer(s,",");
			while(st.hasMoreTokens()){
				// Each token must parse as an int and index a TestMethod. A non-numeric or
				// out-of-range token throws out of the constructor.
				int id = Integer.parseInt(st.nextToken());
				items.add(TestMethod.values()[id]);
			}
			// A stored list shorter than the enum, including none at all, is replaced by the
			// declaration order. For example, "3,0,1," with 12 methods falls back to all 12 in
			// order.
			if (items.size() < TestMethod.values().length) {
				items.clear();
				items.addAll(Arrays.asList(TestMethod.values()));
			}
		}

		private void pick(TestMethod tm){
			try {
				record(tm);
				if(listener != null) {
					listener.onPicked(tm.activityClass, tm.order, context.getString(tm.getTitleRes()));
				}
			}catch (Exception e){}
		}

		/**
		 * Runs the same dismiss, lock check and pick sequence as onItemPicked. It is reached
		 * through the per-row click listener that getView installs.
		 */
		private void onHolderClick(int row, View v) {
			dismiss();
			try {
				TestMethod tm = (TestMethod)gridView.getAdapter().getItem(row);
				AppUtils.runIfUnlocked((Activity)context, !tm.locked, ()->pick(tm));
			}catch (Exception e) {}
		}

		// stores the picked method first, followed by the others in their current order
		void record(TestMethod tm){
			SharedPreferences.Editor spe = AppUtils.editPreferences(context);
			StringBuilder sb = new StringBuilder();
			sb.append(tm.ordinal());
			sb.append(",");
			for(int i=0;i< items.size();++i) {
				if(items.get(i) != tm) {
					sb.append(items.get(i).ordinal());
					sb.append(",");
				}
			}
			spe.putString("TestPickerList", sb.toString());
			spe.apply();
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int i) {
			// Out-of-range rows yield null, and getView then leaves the recycled row's old content
			// unchanged.
			return i<items.size() ? items.get(i) : null;
		}

		@Override
		public final long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int row, View convertView, ViewGroup parent) {
			ItemHolder view;
			// A fresh row is inflated and styled once, and its views are cached in an ItemHolder
			// tag. Recycled rows reuse that holder and only get new icon, label and listener
			// values.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.menuaction_item_horizontal, parent, false);
				view = new ItemHolder();
				view.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				view.icon.setPadding(3, 3, 3, 3);
				view.label = (TextView) convertView.findViewById(R.id.tv_title);
				view.label.setTextColor(0xff000000);
				view.label.setTextAppearance(context, android.R.style.TextAppearance_Small);
				view.label.setMaxLines(2);
				view.label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				convertView.setTag(view);
			} else {
				view = (ItemHolder) convertView.getTag();
			}

			TestMethod item = (TestMethod) getItem(row);
			if (item != null) {
				view.icon.setImageResource(item.getIconRes());
				view.label.setText(item.getTitleRes());
				// The listener is replaced on every bind because recycled views would otherwise
				// keep a previous row index.
				convertView.setOnClickListener(view1 -> onHolderClick(row,view1));
			}
			return convertView;
		}

		private class ItemHolder {
			ImageView icon;
			TextView label;
		}
	}

	/**
	 * arrowResId 0 means the popup is centered with no anchor-relative position, so both arrows
	 * are hidden and nothing is laid out.
	 */
	private void positionArrow(int arrowResId, int requestedX, int contentHeight) {
		int arrowPos = 0;
		if(arrowResId==0) {
			arrowDown.setVisibility(View.INVISIBLE);
			arrowUp.setVisibility(View.INVISIBLE);
			return;
		}

		ImageView showArrow = (arrowResId == R.id.arrow_up) ? arrowUp : arrowDown;
		ImageView hideArrow = (arrowResId == R.id.arrow_up) ? arrowDown : arrowUp;

		showArrow.setVisibility(View.VISIBLE);

		int arrowLeft = requestedX - showArrow.getMeasuredWidth() / 2;

		if (arrowResId == R.id.arrow_up) {
			arrowPos = 0;
		} else {
			arrowPos = contentHeight - showArrow.getMeasuredHeight();
		}

		ViewGroup.MarginLayoutParams param = null;

		try {
			param = new RelativeLayout.LayoutParams(
					showArrow.getLayoutParams());
			param.setMargins(arrowLeft, arrowPos, 0, 0);
			showArrow.setLayoutParams(param);

		} catch (Exception e) {
		}

		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Set the listener that will listen on the selection
	 *
	 * @param listener
	 *            set listener
	 */
	public void setListener(PickListener listener) {
		this.listener = listener;
	}

	/**
	 * Display the content view in a popup
	 */
	public void show(View anchor) {
		try {

			prepare();
			int[] location = new int[2];

			anchor.getLocationOnScreen(location);

			Rect anchorRect = new Rect(location[0], location[1], location[0]
					+ anchor.getWidth(), location[1] + anchor.getHeight());

			DisplayMetrics displayMetrics = new DisplayMetrics();

			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;

			contentView
					.setLayoutParams(new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

			// Portrait uses 80% of the width with 3 columns, and landscape uses 90% with 5. For a
			// 1080x1920 screen the grid is 864 wide, and for 1920x1080 it is 1728.
			int gridWidth = screenWidth;
			int gridCol = 3;
			if(screenHeight > screenWidth) {
				gridWidth *= 0.8f;
				gridCol = 3;
			} else {
				gridWidth *= 0.9f;
				gridCol = 5;
			}
			gridView.setNumColumns(gridCol);
			popupWindow.setWidth(gridWidth);

			contentView.measure(View.MeasureSpec.UNSPECIFIED,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			int contentHeight = contentView.getMeasuredHeight();
			// Height is capped at three quarters of the screen, for example 1440 of 1920, and only
			// then set on the window. Otherwise the measured height is used.
			if((float)contentHeight > 0.75f*(float)screenHeight) {
				contentHeight = (int)(0.75f*(float)screenHeight);
				popupWindow.setHeight(contentHeight);
			}
			int rectX = 0;
			// A vertically centered position is the default, used when the popup fits neither
			// below nor above the anchor.
			int rectY = (screenHeight - contentHeight) / 2;
			int arrowResId = 0;

			// For a 1080 px screen and width 864, rectX starts at 108. An anchor centered at 40
			// moves it to the anchor's left edge, and one centered past 972 aligns the popup's
			// right edge with the anchor's right edge.
			if (screenWidth > gridWidth) {
				rectX = (screenWidth - gridWidth) / 2;
				if (anchorRect.centerX() < rectX) {
					rectX = anchorRect.left;
				} else if (rectX + gridWidth < anchorRect.centerX()) {
					rectX = anchorRect.right - gridWidth;
				}
			}

			// below the anchor if it fits, else above it, else centered without arrow
			if (anchorRect.bottom + contentHeight < screenHeight) {
				rectY = anchorRect.bottom;
				arrowResId = R.id.arrow_up;
			} else if (anchorRect.top > contentHeight) {
				rectY = anchorRect.top - contentHeight;
				arrowResId = R.id.arrow_down;
			}

			// Arrow x is relative to the popup's left edge. When arrowResId is still 0,
			// positionArrow hides both arrows.
			positionArrow(arrowResId, anchorRect.centerX() - rectX, contentHeight);

			applyAnimationStyle(screenWidth, anchorRect.centerX(), arrowResId);

			// if the view that used to set the anchor is different with the
			// invoker context,ex. invoke pop window in PopupActivity, we should
			// get the root view's absolute position.

			if (context != anchor.getContext()) {

				int rootViewPos[] = new int[2];

				View vw = anchor.getRootView();

				vw.getLocationOnScreen(rootViewPos);
				// Only positive root-view offsets are subtracted, so a root at or left of or above
				// the screen origin leaves the position unchanged.
				if (rootViewPos[0] > 0) {
					rectX -= rootViewPos[0];
				}

				if (rootViewPos[1] > 0) {
					rectY -= rootViewPos[1];
				}

			}

			popupWindow.showAtLocation(anchor,
					Gravity.NO_GRAVITY, rectX, rectY);
			if (animate) {
				// The animation runs on the grid after the window is shown, and any failure during
				// show() is silently ignored.
				gridView.startAnimation(animStack);
			}

		} catch (Exception e) {
		}
	}

}
