// Stand-in for the result of an interactive sign-in.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		// Unlike Play services, success means account non-null.
		return account != null;
	}

	public Status getStatus() {
		return new Status(isSuccess() ? null : "Sign-in cancelled.");
	}
}
