/*
 * Stand-in for the token vending machine client. The vending machine is a sign-in service and is
 * not rebuilt: while an address is set this hands out fresh temporary credentials, valid for an
 * hour; without one it answers 404, as when the machine can't be reached.
 */
package com.amazonaws.tvmclient;

import java.util.UUID;

public class AmazonTVMClient {
	private final String address;

	public AmazonTVMClient(String address) {
		this.address = address;
	}

	public Response getToken() {
		if (address == null || address.isEmpty()) {
			return new Response(404);
		}
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		return new GetTokenResponse("ASIA" + id.substring(0, 16), UUID.randomUUID().toString(), id,
				System.currentTimeMillis() + 60 * 60 * 1000);
	}
}
