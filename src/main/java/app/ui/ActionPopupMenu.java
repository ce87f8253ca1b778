package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaren.R;

/** A row of actions, each an icon over a title, shown by an anchor view. A row wider than the screen scrolls. */
public class ActionPopupMenu extends PopupMenuBase {
	public interface OnActionItemClickListener {
		void onItemClick(ActionPopupMenu sender, int id);
	}

	private final LinearLayout row;
	private OnActionItemClickListener listener;

	public ActionPopupMenu(Context context, int mode) {
		super(context);
		row = new LinearLayout(context);
		row.setBackgroundResource(R.drawable.popup_panel);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.addView(row);
		setContent(scroll);
	}

	public void addItem(int id, int titleRes) {
		addItem(id, titleRes, R.drawable.action_item);
	}

	public void addItem(int id, int titleRes, int iconRes) {
		View item = View.inflate(context, R.layout.menuaction_item_horizontal, null);
		((ImageView) item.findViewById(R.id.iv_icon)).setImageResource(iconRes);
		((TextView) item.findViewById(R.id.tv_title)).setText(titleRes);
		item.setId(id);
		item.setOnClickListener(v -> onItemClick(id));
		row.addView(item);
	}

	public View findItem(int id) {
		return row.findViewById(id);
	}

	/** The default action's title is shown in bold. */
	public void setDefaultItem(int id) {
		((TextView) findItem(id).findViewById(R.id.tv_title)).setTypeface(Typeface.DEFAULT_BOLD);
	}

	public int getActionCount() {
		return row.getChildCount();
	}

	/** A menu that is not cancelable stays open on a touch outside it. */
	public void setCancelable(boolean cancelable) {
		popupWindow.setOutsideTouchable(cancelable);
		popupWindow.setFocusable(cancelable);
	}

	public void setOnItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	private void onItemClick(int id) {
		dismiss();
		if (listener != null)
			listener.onItemClick(this, id);
	}
}
