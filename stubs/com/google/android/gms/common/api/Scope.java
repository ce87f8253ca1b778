// Stand-in for a sign-in permission scope, known by name.
package com.google.android.gms.common.api;

public class Scope {
	private final String name;

	public Scope(String name) {
		this.name = name;
	}

	public String getScopeUri() {
		return name;
	}
}
