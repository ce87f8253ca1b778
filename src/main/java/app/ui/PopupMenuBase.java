package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dorvaren.R;

/**
 * A popup window holding one content view. Subclasses fill the content; show places it by an
 * anchor view.
 */
public class PopupMenuBase {
	public interface OnPopupItemSelectedListener {
		void onItemSelected(PopupMenu sender, int id);
	}

	private static final int[][] ANIMATIONS = {
			{R.style.Animations_PopDownMenu_Left, R.style.Animations_PopDownMenu_Right, R.style.Animations_PopDownMenu_Center},
			{R.style.Animations_PopUpMenu_Left, R.style.Animations_PopUpMenu_Right, R.style.Animations_PopUpMenu_Center}};

	protected Context context;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	protected View contentView;
	private int anchorMode = 4;

	public PopupMenuBase(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	protected void prepare() {
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public void setContent(View content) {
		contentView = content;
		popupWindow.setContentView(content);
	}

	/**
	 * The side the popup grows from: 1 left, 2 right, 3 center, 4 chosen from where the anchor
	 * sits on the screen.
	 */
	public void setStyle(int mode) {
		anchorMode = mode;
	}

	/** Shows the content below the anchor, or above it when there is no room below. */
	public void show(View anchor) {
		prepare();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		boolean onTop = location[1] + anchor.getHeight() + contentView.getMeasuredHeight() > metrics.heightPixels;
		int side = anchorMode;
		if (side < 1 || side > 3) {
			int x = location[0] + anchor.getWidth() / 2;
			side = x <= metrics.widthPixels / 4 ? 1 : x < metrics.widthPixels * 3 / 4 ? 3 : 2;
		}
		popupWindow.setAnimationStyle(ANIMATIONS[onTop ? 1 : 0][side - 1]);
		popupWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
