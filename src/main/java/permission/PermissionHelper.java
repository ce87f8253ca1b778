package permission;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.pm.PackageManager;

/** Asks for the runtime permissions of the list that are not granted yet. */
public class PermissionHelper {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions)
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		if (!missing.isEmpty())
			activity.requestPermissions(missing.toArray(new String[0]), requestCode);
	}
}
