// Stand-in for an unidentified outside prompt that the About dialog shows when a store app is
// present. It shows nothing.
package s0;

import android.app.Activity;

public class a_2 {
	public a_2(Activity activity) {
	}

	public a_2 p(int value) {
		return this;
	}

	public void g() {
	}
}
