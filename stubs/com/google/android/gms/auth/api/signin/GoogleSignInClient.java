// Stand-in for the sign-in client: signing in makes the local player the account, signing out
// forgets it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignIn.account = new GoogleSignInAccount(options.getScopeArray());
		return new Task<>(GoogleSignIn.account);
	}

	public Task<Void> signOut() {
		GoogleSignIn.account = null;
		return new Task<>(null);
	}

	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.SIGN_IN");
	}
}
