// Stand-in for a signed-in account: the local player and the scopes it was granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInAccount {
	final Scope[] scopes;

	GoogleSignInAccount(Scope[] scopes) {
		this.scopes = scopes;
	}
}
