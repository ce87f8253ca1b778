// Stand-in for a Play services call status with its message.
package com.google.android.gms.common.api;

public class Status {
	private final String message;

	public Status(String message) {
		this.message = message;
	}

	public String getStatusMessage() {
		return message;
	}
}
