package com.lorrovan.sdk;

import java.util.Map;

/**
 * Wraps the user record from the Lorrovan server.
 */
public class LorrovanUserInformation {

	Map<String, Object> attributes;		// The actual data from the server

	LorrovanUserInformation(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public String toJson() {
		return JsonEncoder.encode(attributes);
	}
}
