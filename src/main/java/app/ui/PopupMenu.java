package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvaren.R;

/** A list of options under an anchor view; picking one closes the list and tells the listener. */
public class PopupMenu extends PopupMenuBase {
	private final LinearLayout list;
	private OnPopupItemSelectedListener listener;

	public PopupMenu(Context context, int mode) {
		super(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.drawable.popup_panel);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		setContent(scroll);
	}

	/** Items are kept in ascending order; the group is part of the caller's numbering only. */
	public void addItem(int group, int id, int order, String title) {
		addEntry(id, order, title, true);
	}

	public void addItem(int group, int id, int order, int titleRes) {
		addItem(group, id, order, context.getString(titleRes));
	}

	public void addItem(int id, int titleRes) {
		addItem(0, id, 0, titleRes);
	}

	public void addItem(int id, int titleRes, int iconRes) {
		addItem(id, titleRes, iconRes, false);
	}

	/** An item that stays open tells the listener and leaves the list showing. */
	public void addItem(int id, int titleRes, int iconRes, boolean stayOpen) {
		addEntry(id, 0, context.getString(titleRes), !stayOpen).setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
	}

	private TextView addEntry(int id, int order, String title, boolean close) {
		TextView item = (TextView) View.inflate(context, R.layout.popup_menu_item, null);
		item.setText(title);
		item.setTag(order);
		item.setOnClickListener(v -> onItemClick(id, close));
		int index = list.getChildCount();
		while (index > 0 && (Integer) list.getChildAt(index - 1).getTag() > order)
			index--;
		list.addView(item, index);
		return item;
	}

	public void setOnItemClickListener(OnPopupItemSelectedListener listener) {
		this.listener = listener;
	}

	private void onItemClick(int id, boolean close) {
		if (close)
			dismiss();
		if (listener != null)
			listener.onItemSelected(this, id);
	}
}
