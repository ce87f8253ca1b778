// Stand-in for the sign-in API: an interactive sign-in succeeds when the local player is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		return new GoogleSignInResult(data != null ? GoogleSignIn.account : null);
	}
}
