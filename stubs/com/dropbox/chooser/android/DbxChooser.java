// Stand-in for the Dropbox Chooser: it hands the choice to the system document picker and
// returns the picked file's name and link.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
	public enum ResultType { FILE_CONTENT }

	public DbxChooser(String appKey) {
	}

	public DbxChooser forResultType(ResultType type) {
		return this;
	}

	public void launch(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain"), requestCode);
	}

	public static class Result {
		private final Uri link;
		private final String name;

		public Result(Intent data) {
			link = data.getData();
			name = link.getLastPathSegment();
		}

		public Uri getLink() {
			return link;
		}

		public String getName() {
			return name;
		}
	}
}
