// Stand-in for the OneDrive picker: it hands the choice to the system document picker and
// returns the picked file's name and link.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Picker implements IPicker {
	private int requestCode;

	public static IPicker createPicker(String appId) {
		return new Picker();
	}

	@Override
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public void startPicking(Activity activity, LinkType linkType) {
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain"), requestCode);
	}

	@Override
	public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return null;
		Uri link = data.getData();
		return new IPickerResult() {
			@Override
			public String getName() {
				return link.getLastPathSegment();
			}

			@Override
			public Uri getLink() {
				return link;
			}
		};
	}
}
