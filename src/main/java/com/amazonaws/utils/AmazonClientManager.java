package com.amazonaws.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.tvmclient.AmazonTVMClient;
import com.amazonaws.tvmclient.GetTokenResponse;
import com.amazonaws.tvmclient.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Gives the DynamoDB client for the current credentials: the embedded keys from the settings, or
 * temporary credentials from the token vending machine, kept in the shared preferences until they
 * expire. The settings file eggverse-aws.properties names the endpoint, the vending machine and
 * the embedded keys; a system property of the same name overrides each.
 */
public class AmazonClientManager {
	private static final String TAG = "AmazonClientManager";

	private static final String USE_EMBEDDED = "USE_EMBEDDED_CREDENTIALS";
	private static final String ACCESS_KEY = "ACCESS_KEY_ID";
	private static final String SECRET_KEY = "SECRET_KEY";
	private static final String SECURITY_TOKEN = "SECURITY_TOKEN";
	private static final String EXPIRATION_DATE = "EXPIRATION_DATE";

	/** Service error codes that mean the credentials are bad or out of date. */
	private static final Set<String> AUTH_ERRORS = new HashSet<String>(Arrays.asList(
			"IncompleteSignature", "InvalidClientTokenId", "UnrecognizedClientException",
			"MissingAuthenticationTokenException", "InvalidSignatureException", "ExpiredToken",
			"ExpiredTokenException", "RequestExpired", "AccessDeniedException"));

	private final SharedPreferences sharedPreferences;
	private final Properties settings = new Properties();
	private AmazonDynamoDBClient ddbClient;

	public AmazonClientManager(SharedPreferences settings) {
		this.sharedPreferences = settings;
		try (InputStream in = AmazonClientManager.class.getResourceAsStream("/eggverse-aws.properties")) {
			this.settings.load(in);
		} catch (IOException | NullPointerException e) {
			Log.e(TAG, "Could not read eggverse-aws.properties", e);
		}
	}

	private String setting(String name) {
		return System.getProperty(name, settings.getProperty(name, ""));
	}

	public synchronized AmazonDynamoDBClient ddb() {
		if (ddbClient == null) {
			ddbClient = new AmazonDynamoDBClient(credentials());
			ddbClient.setEndpoint(setting("eggverse.ddb.endpoint"));
		}
		return ddbClient;
	}

	private AWSCredentials credentials() {
		if (sharedPreferences.getBoolean(USE_EMBEDDED, false)) {
			return new BasicAWSCredentials(setting("eggverse.access.key"), setting("eggverse.secret.key"));
		}
		String accessKey = sharedPreferences.getString(ACCESS_KEY, null);
		if (accessKey == null) {
			// Requests go unsigned, and the service refuses them.
			return new AnonymousAWSCredentials();
		}
		return new BasicSessionCredentials(accessKey, sharedPreferences.getString(SECRET_KEY, null),
				sharedPreferences.getString(SECURITY_TOKEN, null));
	}

	/**
	 * 200 when credentials are at hand, else the vending machine's answer: 200 with new
	 * credentials, 401 when it refuses, 404 when it can't be reached.
	 */
	public synchronized Response validateCredentials() {
		if (sharedPreferences.getBoolean(USE_EMBEDDED, false)
				|| (sharedPreferences.getString(ACCESS_KEY, null) != null
						&& sharedPreferences.getLong(EXPIRATION_DATE, 0) > System.currentTimeMillis())) {
			return new Response(200);
		}
		wipeCredentials();
		Response response = new AmazonTVMClient(setting("eggverse.tvm.address")).getToken();
		if (response instanceof GetTokenResponse) {
			GetTokenResponse token = (GetTokenResponse) response;
			sharedPreferences.edit()
					.putString(ACCESS_KEY, token.getAccessKey())
					.putString(SECRET_KEY, token.getSecretKey())
					.putString(SECURITY_TOKEN, token.getSecurityToken())
					.putLong(EXPIRATION_DATE, token.getExpirationDate())
					.commit();
		}
		return response;
	}

	public synchronized void useEmbeddedCredentials(boolean useEmbedded) {
		sharedPreferences.edit().putBoolean(USE_EMBEDDED, useEmbedded).commit();
		ddbClient = null;
	}

	/** Drops the kept credentials and client when the service says the credentials are bad. */
	public synchronized void wipeCredentialsOnAuthError(AmazonServiceException ex) {
		Log.e(TAG, "Service error " + ex.getErrorCode() + ": " + ex.getMessage());
		if (AUTH_ERRORS.contains(ex.getErrorCode())) {
			wipeCredentials();
		}
	}

	private void wipeCredentials() {
		sharedPreferences.edit().remove(ACCESS_KEY).remove(SECRET_KEY).remove(SECURITY_TOKEN)
				.remove(EXPIRATION_DATE).commit();
		ddbClient = null;
	}
}
