// Stand-in for Google sign-in: one local player, signed in or not, kept in memory.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public class GoogleSignIn {
	static GoogleSignInAccount account;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	/**
	 * Returns the in-memory account and ignores context, unlike the real stored sign-in.
	 */
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return account;
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		if (account == null)
			return false;
		for (Scope scope : scopes) {
			boolean granted = false;
			for (Scope held : account.scopes)
				granted |= held.getScopeUri().equals(scope.getScopeUri());
			if (!granted)
				return false;
		}
		return true;
	}
}
