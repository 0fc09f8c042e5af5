/*
 * Binds Session to AmazonGameCircle.PLATFORM, so every sign-in, sign-out and achievement call goes
 * to that object.
 */
package com.brarilio.cloudsaves;

import com.amazon.gamecircle.AmazonGameCircle;
import com.ansca.corona.CoronaActivity;

/**
 * Sign-in to Amazon GameCircle.
 */
public class AmazonGameCircleSession extends Session {
	public AmazonGameCircleSession(CoronaActivity activity) {
		super(AmazonGameCircle.PLATFORM);
	}
}
