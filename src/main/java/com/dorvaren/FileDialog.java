/*
 * Browses folders from the START_PATH extra. The files list is kept parallel to the adapter's
 * names, so a list position maps straight to its File. Each time, showFolder rebuilds both lists:
 * a ".." entry for the parent when there is one, then the sorted children that pass the extension
 * filter, with folders marked by a trailing slash.
 */
package com.dorvaren;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks a file: lists the folders and the files with one of the FORMAT_FILTER extensions under
 * START_PATH. A tapped folder is opened; a tapped file comes back as RESULT_PATH. With
 * CAN_SELECT_DIR a long press returns a folder.
 */
public class FileDialog extends ListActivity {
	private final List<File> files = new ArrayList<>();
	private String[] formats;
	private boolean canSelectDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		formats = intent.getStringArrayExtra("FORMAT_FILTER");
		canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
		getListView().setOnItemLongClickListener((parent, view, position, id) -> {
			if (canSelectDir && files.get(position).isDirectory())
				returnPath(files.get(position));
			// When canSelectDir is set, a long press on a file is consumed and does nothing.
			return canSelectDir;
		});
		showFolder(new File(intent.getStringExtra("START_PATH")));
	}

	private boolean accepts(File file) {
		if (file.isDirectory() || formats == null)
			return true;
		String name = file.getName().toLowerCase(Locale.US);
		for (String format : formats)
			if (name.endsWith("." + format.toLowerCase(Locale.US)))
				return true;
		return false;
	}

	private void showFolder(File folder) {
		files.clear();
		List<String> names = new ArrayList<>();
		if (folder.getParentFile() != null) {
			files.add(folder.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a folder that can't be read, and then only ".." is listed.
		File[] children = folder.listFiles();
		if (children != null) {
			// Sorting File objects orders them by path name, so folders and files are mixed
			// alphabetically.
			Arrays.sort(children);
			for (File child : children)
				if (accepts(child)) {
					files.add(child);
					names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
				}
		}
		setTitle(folder.getPath());
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	private void returnPath(File file) {
		setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
		finish();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory())
			showFolder(file);
		else
			returnPath(file);
	}
}
