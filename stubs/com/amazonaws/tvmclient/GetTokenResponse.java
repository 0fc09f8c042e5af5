/*
 * Stand-in for the token vending machine's answer to a token request: temporary credentials.
 */
package com.amazonaws.tvmclient;

public class GetTokenResponse extends Response {
	private final String accessKey;
	private final String secretKey;
	private final String securityToken;
	private final long expirationDate;

	public GetTokenResponse(String accessKey, String secretKey, String securityToken, long expirationDate) {
		super(200);
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.securityToken = securityToken;
		this.expirationDate = expirationDate;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	/** When the credentials expire, in milliseconds since the epoch. */
	public long getExpirationDate() {
		return expirationDate;
	}
}
