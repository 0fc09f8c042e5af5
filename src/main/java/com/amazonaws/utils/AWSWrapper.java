package com.amazonaws.utils;

/**
 * Holds the one client manager that the plug-in's DynamoDB code shares.
 */
public class AWSWrapper {
	private static final AWSWrapper instance = new AWSWrapper();

	private volatile AmazonClientManager clientManager;

	public static AWSWrapper getInstance() {
		return instance;
	}

	public AmazonClientManager getClientManager() {
		return clientManager;
	}

	public void setClientManager(AmazonClientManager manager) {
		clientManager = manager;
	}
}
