/*
 * Shows the web dictionary entries in a list, each row with the word, an optional HTML explanation
 * and a checkbox that flips the entry's enabled flag in place and marks the adapter dirty. Each
 * row's text views and checkbox carry their entry under tag_show_content, so toggleChecked and the
 * listener given to setItemClickListener can find it. getAllItems returns the current entries in
 * order.
 */
package com.dorrorio;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaren.R;

import java.util.ArrayList;
import java.util.List;

import app.dict.AppUtils;

class WebDictAdapter extends ArrayAdapter<DictionaryEntry> {
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class RowHolder {
		ImageView modifyButton;
		ImageView icon;
		TextView row1Text;
		TextView row2Text;
		LinearLayout rowLayout;
	}
	private LayoutInflater inflater;
	private boolean showSecondRow;
	private boolean editMode;
	/**
	 * Set on every checkbox toggle and never cleared in this class.
	 */
	boolean dirty;
	private View.OnClickListener itemClickListener;
	/**
	 * API 24 and up take the flag form of fromHtml; older versions use the single-argument form.
	 */
	private Spanned toSpanned(String source)
	{
		if( Build.VERSION.SDK_INT >= 24)
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(source);
	}
	/**
	 * The entry comes from the tag getView set on the button, so the change lands on the list item
	 * itself.
	 */
	private void toggleChecked(View ivButton)
	{
		DictionaryEntry de = (DictionaryEntry)ivButton.getTag(R.id.tag_show_content);
		dirty = true;
		de.enabled = !de.enabled;
		((ImageView)ivButton).setImageResource(de.enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
	}
	WebDictAdapter(Context ctx, List<DictionaryEntry> items) {
		super(ctx, R.layout.edit_webdict_list_row, items);
		inflater = LayoutInflater.from(ctx);
		showSecondRow = true;
		editMode = false;
		dirty = false;
		itemClickListener = null;
	}
	boolean isEditMode()
	{
		return editMode;
	}
	List<DictionaryEntry> getAllItems()
	{
		List<DictionaryEntry>list = new ArrayList<>();
		int c = this.getCount();
		for(int i=0;i<c;i++)
		{
			list.add(this.getItem(i));
		}
		return list;
	}
	void setItemClickListener(View.OnClickListener listener)
	{
		itemClickListener = listener;
	}
	void setSecondRowVisible(boolean visible , boolean refreshImmediate)
	{
		showSecondRow = visible;
		if(refreshImmediate)
		this.notifyDataSetChanged();
	}
	/**
	 * Ids follow position, so an entry's id changes when it moves.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.edit_webdict_list_row, parent, false);
			holder = new RowHolder();
			holder.modifyButton = (ImageView) convertView.findViewById(R.id.modify);
			holder.row1Text = (TextView) convertView.findViewById(R.id.row1_text_view);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.row2Text = (TextView) convertView.findViewById(R.id.row2_text_view);
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.row_linear_layout);
			convertView.setTag(holder);
		} 
		else
		{
			// Outside edit mode a recycled row whose height isn't wrap-content is set back to it;
			// in edit mode the height is kept.
			holder = (RowHolder) convertView.getTag();
			if(!editMode)
			{
				ViewGroup.LayoutParams layout = convertView.getLayoutParams();
				if(layout.height != ViewGroup.LayoutParams.WRAP_CONTENT)
				{
					layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					convertView.setLayoutParams(layout);
				}
			}
		}
		if(position >= this.getCount())
			return convertView;
		DictionaryEntry item = this.getItem(position);
		if(item!=null)
		{
		    if ( item.word != null && item.word.length() > 0) {
		        holder.row1Text.setText(toSpanned(item.word));
				// The word is sized at AppUtils.defaultPadding and the explanation at 0.7 of it,
				// e.g. 20 gives 20 and 14.
				holder.row1Text.setTextSize(AppUtils.defaultPadding *1.0f);
			holder.row1Text.setVisibility(View.VISIBLE);
		    } else {
			holder.row1Text.setVisibility(View.GONE);
		    }
		    if ( showSecondRow && item.explanation != null && item.explanation.length() > 0){
		        holder.row2Text.setText(toSpanned(item.explanation));
				holder.row2Text.setTextSize(AppUtils.defaultPadding *0.7f );
			holder.row2Text.setVisibility(View.VISIBLE);
		    } else {
			holder.row2Text.setVisibility(View.GONE);
		    }

		    // Position 0 is tested first, so a single-row list gets the top background.
		    if (position == 0){
			holder.rowLayout.setBackgroundResource(R.drawable.panel_top_selector);
		    } else if (position == this.getCount() - 1) {
			holder.rowLayout.setBackgroundResource(R.drawable.panel_bottom_selector);
		    } else {
			holder.rowLayout.setBackgroundResource(R.drawable.panel_mid_selector);
		    }
			holder.modifyButton.setImageResource(item.enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
			holder.modifyButton.setClickable(true);
		    // The tag is set on every bind so a recycled row's button toggles its new entry.
		    holder.modifyButton.setTag(R.id.tag_show_content, item);
			holder.modifyButton.setOnClickListener(v -> toggleChecked(v));
		    // setEditMode does not redraw, so the icon changes only when rows are next bound.
		    holder.icon.setVisibility(editMode ? View.VISIBLE : View.GONE);
		    holder.row1Text.setTag(R.id.tag_show_content, item);
		    holder.row1Text.setOnClickListener(itemClickListener);
		    holder.row2Text.setTag(R.id.tag_show_content, item);
		    holder.row2Text.setOnClickListener(itemClickListener);
		}
		return convertView;
	}
	void setEditMode(boolean edit)
	{
		editMode = edit;
	}
	/**
	 * A null or empty list leaves the adapter empty.
	 */
	void replaceItems(List<DictionaryEntry>newItems)
	{
		this.clear();
		if (newItems != null && newItems.size() > 0 ){
			this.addAll(newItems);
		}

		this.notifyDataSetChanged();
	}
}
