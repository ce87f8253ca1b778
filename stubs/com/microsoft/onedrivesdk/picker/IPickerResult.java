// Stand-in for the file the OneDrive picker returns: its name and link.
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

public interface IPickerResult {
	String getName();

	Uri getLink();
}
