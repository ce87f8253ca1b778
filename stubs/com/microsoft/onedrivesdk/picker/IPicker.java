// Stand-in for the OneDrive picker.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public interface IPicker {
	void setRequestCode(int requestCode);

	void startPicking(Activity activity, LinkType linkType);

	IPickerResult getPickerResult(int requestCode, int resultCode, Intent data);
}
