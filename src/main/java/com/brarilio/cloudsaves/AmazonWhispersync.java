package com.brarilio.cloudsaves;

/**
 * Cloud saves through Amazon Whispersync, on the GameCircle session.
 */
public class AmazonWhispersync extends CloudSaves {
	public AmazonWhispersync(AmazonGameCircleSession session) {
		super(session);
	}
}
