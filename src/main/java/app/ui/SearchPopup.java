/*
 * Shows a keyword search box in a popup window next to an anchor view and reports each search to a
 * single SearchListener. The constructor inflates the layout and wires the key and click handlers,
 * then show() measures the content, picks a width and a position below or above the anchor, places
 * the pointer arrow and picks an animation style. Enter, the search icon and the erase button all
 * end in listener.onSearch. The popupWindow, windowManager, context and contentView fields come
 * from PopupMenuBase.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvaren.R;

public class SearchPopup extends PopupMenuBase {
	public interface SearchListener {
		void onSearch(String keyword);
	}

	private SearchListener listener;
	private EditText keywordInput = null;
	private ImageView arrowDown, arrowUp;
	private Animation animStack;
	private LayoutInflater inflater;

	private int anchorMode;
	private boolean animate;
	private int lastMode;

	public SearchPopup(Context context) {
		super(context);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		animStack = AnimationUtils.loadAnimation(context, R.anim.rail);

		// The entrance animation uses the custom curve below instead of its own interpolator, so
		// the keyword box overshoots and settles.
		animStack.setInterpolator(t -> interpolator(t));

		initViews(R.layout.searcher_dialog);
		anchorMode = 4;
		animate = true;
		lastMode = 0;
	}

	/**
	 * Maps progress t in 0..1 to 1.2 - (1.55t - 1.1)^2. At t = 0 this is 1.2 - 1.21 = -0.01, it
	 * peaks at 1.2 near t = 0.71, and at t = 1 it is 1.2 - 0.2025 = 0.9975, so the motion
	 * overshoots before ending near 1.
	 */
	private static float interpolator(float t) {
		t *= 1.55f;
		t -= 1.1f;
		return 1.2f - t * t;
	}

	private void applyAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		// idx is the anchor's center in screen coordinates shifted left by half the arrow width.
		// Case 4 compares it with the screen quarters, while cases 1 to 3 ignore it and use a
		// fixed Left, Center or Right style. onTop selects the PopUp styles, otherwise the PopDown
		// styles.
		int idx = requestedX - (onTop ? arrowDown : arrowUp).getMeasuredWidth() / 2;

		switch (anchorMode) {
		case 2:
			popupWindow
					.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
			break;

		case 3:
			popupWindow
					.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
			break;

		case 1:
			popupWindow
					.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
							: R.style.Animations_PopDownMenu_Left);
			break;

		case 4:
			// On a 1080 px wide screen the limits are 270 and 810. An idx of 200 gets the Left
			// style, 500 gets Center, and 810 or more gets Right.
			if (idx <= screenWidth / 4) {
				// 1/4
				popupWindow
						.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
								: R.style.Animations_PopDownMenu_Left);
			} else if (idx > screenWidth / 4 && idx < (screenWidth / 4) * 3) {
				// 1/4 ~ 3/4

				popupWindow
						.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
								: R.style.Animations_PopDownMenu_Center);
			} else {
				popupWindow
						.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
								: R.style.Animations_PopDownMenu_Right);
			}
			break;
		}

	}

	/**
	 * Only an Enter key-down is handled and consumed. It hides the soft keyboard and sends the
	 * current text, even when empty, to the listener. Other keys return false, so the EditText
	 * still processes them.
	 */
	private boolean onSearchKey(View v, int keyCode, KeyEvent keyEvent) {
		if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// hide virtual keyboard
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);

			String keyword = keywordInput.getText().toString();
			if (listener != null) {
				listener.onSearch(keyword);
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the box and reports null rather than an empty string, which lets a listener tell a
	 * cleared search apart from a search for "".
	 */
	private void onEraseClick(View v) {
		keywordInput.setText("");
		if (listener != null) {
			listener.onSearch(null);
		}
	}

	/**
	 * The keyboard is hidden only when there is text, but the listener is called in either case,
	 * so an empty string can reach it from here.
	 */
	private void onSearchClick(View v) {
		String keyword = keywordInput.getText().toString();
		if (keyword.length() != 0) {
			// hide virtual keyboard
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
		}

		if (listener != null) {
			listener.onSearch(keyword);
		}
	}

	/**
	 * Inflates the layout without a parent, which is why show() must set layout params and measure
	 * it explicitly. It then caches the input and both arrows and hands the view to the base class
	 * through setContent.
	 */
	private void initViews(int keywordResId) {

		contentView = inflater.inflate(keywordResId, null);

		keywordInput = (EditText) contentView
				.findViewById(R.id.search_keyword);
		arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

		keywordInput.clearFocus();
		keywordInput
				.setOnKeyListener((v, keyCode, keyEvent) -> onSearchKey(v, keyCode, keyEvent));

		((Button) contentView.findViewById(R.id.btnEraser)).setOnClickListener(
				v -> onEraseClick(v));
		((ImageView) contentView.findViewById(R.id.ivSearch)).setOnClickListener(
				v -> onSearchClick(v));

		setContent(contentView);
	}

	/**
	 * Set the listener that will listen on the selection
	 *
	 * @param listener      set listener
	 */
	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows one arrow and hides the other. requestedX is relative to the popup's left edge, so the
	 * margin places the arrow's center under the anchor's center.
	 */
	private void positionArrow(int arrowResId, int requestedX, int contentHeight) {
		ImageView showArrow = (arrowResId == R.id.arrow_up) ? arrowUp
				: arrowDown;
		ImageView hideArrow = (arrowResId == R.id.arrow_up) ? arrowDown
				: arrowUp;

		showArrow.setVisibility(View.VISIBLE);

		int arrowLeft = requestedX - showArrow.getMeasuredWidth() / 2;

		int arrowPos;
		if (arrowResId == R.id.arrow_up) {
			arrowPos = 0;
		} else {
			// A down arrow sits at the bottom of the content. With contentHeight 300 and an arrow
			// 20 px tall, its top margin is 280.
			arrowPos = contentHeight - showArrow.getMeasuredHeight();
		}

		ViewGroup.MarginLayoutParams param = null;

		try {
			param = new RelativeLayout.LayoutParams(showArrow.getLayoutParams());
			param.setMargins(arrowLeft, arrowPos, 0, 0);
			showArrow.setLayoutParams(param);

		} catch (Exception e) {
		}

		hideArrow.setVisibility(View.INVISIBLE);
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

			contentView.measure(View.MeasureSpec.UNSPECIFIED,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Width is 90% of the shorter screen side unless the content is wider. On a 1080x1920
			// screen the target is 972: content 600 wide gets 972, 1000 gets 1000, and 1200 is
			// capped at 1080.
			int newWidth = Math.min(screenWidth, screenHeight);
			newWidth = (int) (newWidth * 0.9f);
			int contentWidth = contentView.getMeasuredWidth();
			if (contentWidth < newWidth) {
				popupWindow.setWidth(newWidth);
			} else if (contentWidth < screenWidth) {
				newWidth = contentWidth;
				popupWindow.setWidth(contentWidth);
			} else {
				newWidth = screenWidth;
				popupWindow.setWidth(screenWidth);
			}

			// The content is measured again after the width is chosen, and that height drives the
			// vertical placement and the down arrow's offset.
			contentView.measure(View.MeasureSpec.UNSPECIFIED,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			int contentHeight = contentView.getMeasuredHeight();
			int rectX = 0;

			boolean onTop = false;

			// The popup is centered horizontally unless the anchor's center falls outside it. For
			// a screen 1080 wide and width 972, rectX is 54, and an anchor spanning 0..80 (center
			// 40) moves rectX to 0.
			if (screenWidth > newWidth) {
				rectX = (screenWidth - newWidth) / 2;
				if (anchorRect.centerX() < rectX) {
					rectX = anchorRect.left;
				} else if (rectX + newWidth < anchorRect.centerX()) {
					rectX = anchorRect.right - newWidth;
				}
			}
			int rectY = anchorRect.bottom;

			// If the content would run past the screen bottom, the popup flips above the anchor.
			// No check is made that it fits there.
			if (screenHeight < rectY + contentHeight) {
				// onShowUp
				rectY = anchorRect.top - contentHeight;
				onTop = true;
			}

			// A popup above the anchor points down at it, and one below points up. The x value is
			// converted to the popup's own coordinates.
			positionArrow(onTop ? R.id.arrow_down : R.id.arrow_up,
					anchorRect.centerX() - rectX, contentHeight);

			applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

			// if the view that used to set the anchor is different with the
			// invoker context,ex. invoke pop window in PopupActivity, we should
			// get the root view's absolute position.

			if (context != anchor.getContext()) {

				int rootViewPos[] = new int[2];

				View vw = anchor.getRootView();

				vw.getLocationOnScreen(rootViewPos);
				if (rootViewPos[0] > 0) {
					rectX -= rootViewPos[0];
				}

				if (rootViewPos[1] > 0) {
					rectY -= rootViewPos[1];
				}

			}

			popupWindow.showAtLocation(anchor,
					Gravity.NO_GRAVITY, rectX, rectY);
			// The animation runs on the keyword box only, after the window is shown. Any exception
			// anywhere in show() is swallowed, so the popup simply does not appear.
			if (animate) {
				keywordInput.startAnimation(animStack);
			}

		} catch (Exception e) {
		}
	}

}
