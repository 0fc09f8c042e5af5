/*
 * Stand-in for the token vending machine client's Response (the vending machine hands out
 * temporary AWS credentials; it is a sign-in service and is not rebuilt here).
 */
package com.amazonaws.tvmclient;

public class Response {
	private final int responseCode;

	public Response(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
