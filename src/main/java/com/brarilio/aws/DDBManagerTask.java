/*
 * Runs one DynamoDB request off the UI thread and reports the outcome to a listener. A caller
 * first sets the request attributes, the listener, a custom tag and an optional scan cursor
 * through the setters, then executes the task with a task type. doInBackground validates
 * credentials and checks that the status table is active and the service is running. It then
 * dispatches on the first type to DDBManager calls and packs a result code, result maps and an
 * optional cursor into a DDBManagerTaskResult, which onPostExecute hands, with the task itself, to
 * the listener. Several read branches compare the client's CV with the row's CV and send back only
 * the row's CV when the client is older.
 */
package com.brarilio.aws;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.tvmclient.Response;
import com.amazonaws.utils.AWSWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DDBManagerTask extends AsyncTask<DDBManagerTaskType, Void, DDBManagerTaskResult> {

	/**
	 * Log tag, used here only for the random egg lookup message.
	 */
	private static final String TAG = "DDBManagerTask";

	// Fields
	Map<String, AttributeValue> parameters;
	/**
	 * Receives the result on the UI thread; when it is null, the result is discarded.
	 */
	DDBManagerTaskListener listener;
	/**
	 * Opaque caller value that is put into the result before dispatch, so the listener can tell
	 * requests apart.
	 */
	Object custom;
	/**
	 * Scan cursor for EV_FIND_USER. It is kept only when continueScan is non-zero, and it is reset
	 * to null after a successful find.
	 */
	Map<String, AttributeValue> lastKeyEvaluated;

	/**
	 * Copies one attribute under the same key only when it is present, so absent parameters leave
	 * no null entries in the item written to DynamoDB.
	 */
	private void copyValue(Map<String, AttributeValue> fromMap, Map<String, AttributeValue> toMap, String toKey)
	{
		AttributeValue fromValue = fromMap.get(toKey);

		if (fromValue != null)
		{
			toMap.put(toKey, fromValue);
		}
	}

	/**
	 * Runs on a background thread. Only types[0] is read, so execute needs at least one type, and
	 * parameters must be set beforehand for every branch that reads them. Credentials are
	 * validated first, but that response is consulted only when the service turns out to be
	 * inaccessible.
	 */
	@Override
	protected DDBManagerTaskResult doInBackground(DDBManagerTaskType... types) {
		// Make sure the user's credentials are still valid
		Response credentialsResponse = AWSWrapper.getInstance().getClientManager().validateCredentials();

	    String tableStatus = DDBManager.getTableStatus(DDBConstants.table("SERVICE_STATUS"));

	    // The service is accessible only if the status table is active and the service is enabled
	    boolean accessible = tableStatus.equalsIgnoreCase("ACTIVE");

	    if (accessible)
	    {
	    	// Even with an active table, a service status other than running marks the service
	    	// inaccessible, which ends in the maintenance code unless the credential check failed.
	    	if (DDBManager.getServiceStatus(DDBConstants.SERVICE_NAME_EGGVERSE) != DDBConstants.SERVICE_STATUS_RUNNING)
	    	{
	    		accessible = false;
	    	}
	    }

		DDBManagerTaskResult result = new DDBManagerTaskResult();
		result.setTableStatus(tableStatus);

		// Type and custom are set before dispatch, so even the inaccessible path reports which
		// request it answers.
		result.setTaskType(types[0]);
		result.setCustom(custom);
		if (accessible)
		{
			if (types[0] == DDBManagerTaskType.EV_FIND_IN_USER_ACCOUNTS) {
				// If this is successful, the account already exists
				if (DDBManager.doesUserAccountExist(parameters.get("UN"))) {
					result.setResultCode(DDBConstants.RESULT_SUCCESS);
				} else {
					result.setResultCode(DDBConstants.RESULT_PROFILE_NOT_FOUND);
				}
			} else if (types[0] == DDBManagerTaskType.EV_REGISTER) {
				// Make sure the account doesn't already exist
				int insertValue;

				if (DDBManager.doesUserAccountExist(parameters.get("UN"))) {
					insertValue = DDBConstants.RESULT_PROFILE_ALREADY_IN_USE;
				} else {
					// addUserAccount returns 0 on success; any other value becomes the result code
					// unchanged.
					insertValue = DDBManager.addUserAccount(parameters);

					// If this is a success, add the user to the referral table
					if (insertValue == 0) {
						// When the referral row comes back, it is sent as the only result map; a
						// null here leaves the success code untouched.
						Map<String, AttributeValue> resultValues = DDBManager.addUserToReferralTable(parameters, false);
						if (resultValues != null)
						{
							List<Map<String, AttributeValue>> resultValuesList = new ArrayList<Map<String, AttributeValue>>();
							resultValuesList.add(resultValues);
							result.setResultParameters(resultValuesList);
						}
					}
				}
				result.setResultCode(insertValue);
			} else if (types[0] == DDBManagerTaskType.EV_CONFIGURE) {
				// Write the account settings the request carries to the player's account
				int insertValue = DDBConstants.RESULT_PROFILE_NOT_FOUND;
				if (DDBManager.doesUserAccountExist(parameters.get("UN"))) {
					Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
					// The key is lower-cased, so "Alice" updates the row "alice". Only the email,
					// password and marketing fields present in parameters are written, and other
					// attributes keep their values.
					key.put("UN", new AttributeValue().withS(parameters.get("UN").getS().toLowerCase()));
					Map<String, AttributeValueUpdate> updates = new HashMap<String, AttributeValueUpdate>();
					for (String attrName : new String[] {DDBConstants.attrUserEmail, DDBConstants.attrPassword, DDBConstants.attrMarketingEmails}) {
						if (parameters.get(attrName) != null) {
							updates.put(attrName, new AttributeValueUpdate().withAction("PUT").withValue(parameters.get(attrName)));
						}
					}
					insertValue = DDBConstants.RESULT_SUCCESS;
					try {
						DDBManager.updateInTable(DDBConstants.table("USER_ACCOUNTS"), key, updates, ReturnValue.ALL_NEW);
					} catch (AmazonServiceException e) {
						// An auth failure may wipe the stored credentials before the write error
						// code is reported.
						AWSWrapper.getInstance().getClientManager().wipeCredentialsOnAuthError(e);
						insertValue = DDBConstants.RESULT_USER_ACCOUNTS_TABLE_WRITE_ERROR;
					}
				}
				result.setResultCode(insertValue);
			} else if (types[0] == DDBManagerTaskType.EV_SHARE) {
				Map<String, AttributeValue> resultValues = null;
				
				// The shared data is re-read from USERS_AND_HEARTS only after the update returns
				// 0. A missing or empty row turns that success into RESULT_DATA_MISSING.
				int updateValue = DDBManager.updateUserSharedData(parameters); 	
				
				if (updateValue == 0) {
					Map<String, AttributeValue> userName = new HashMap<String, AttributeValue>();
					userName.put("UN", parameters.get("UN"));
					resultValues = DDBManager.findInTable(DDBConstants.table("USERS_AND_HEARTS"), userName, null);
					if (resultValues != null && resultValues.size() > 0) {
						List<Map<String, AttributeValue>> resultValuesList = new ArrayList<Map<String, AttributeValue>>();
						resultValuesList.add(resultValues);
						result.setResultParameters(resultValuesList);
					} else {
						updateValue = DDBConstants.RESULT_DATA_MISSING;
					}
				}
				
				result.setResultCode(updateValue);
			} else if (types[0] == DDBManagerTaskType.EV_VISIT) {
				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				key.put("UN", parameters.get("UN"));

				Map<String, AttributeValue> user = DDBManager.findInTable(DDBConstants.table("USERS"), key, null);
				// Both rows must exist; if either lookup returns null, the result is
				// RESULT_PROFILE_NOT_FOUND.
				Map<String, AttributeValue> userAndHearts = DDBManager.findInTable(DDBConstants.table("USERS_AND_HEARTS"), key, null);

				if (user != null && userAndHearts != null) {
					List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
					
					AttributeValue clientValue = parameters.get("CV");
					AttributeValue tableValue = user.get("CV");
					// Versions are parsed as doubles and truncated. For example, client "3.9"
					// against table "4" gives 3 < 4, so the older client gets only the table's CV.
					int clientVersion = (int) Double.valueOf(clientValue.getN()).doubleValue();
					int tableVersion = (int) Double.valueOf(tableValue.getN()).doubleValue();
					
					// If the client is at least as recent as the table, proceed as usual
					Map<String, AttributeValue> returnValues = new HashMap<String, AttributeValue>();
					if (clientVersion >= tableVersion)
					{
						result.setResultCode(DDBConstants.RESULT_SUCCESS);
						returnValues.putAll(userAndHearts);
						// user is merged after userAndHearts, so on a shared key such as UN the
						// USERS row's value wins.
						returnValues.putAll(user);
					} else {
						// Otherwise, only return the table's CV
						result.setResultCode(DDBConstants.RESULT_INCOMPATIBLE_VERSION);
						returnValues.put("CV", tableValue);
					}
					resultValues.add(returnValues);
					result.setResultParameters(resultValues);
				} else {
					result.setResultCode(DDBConstants.RESULT_PROFILE_NOT_FOUND);
				}
			} else if (types[0] == DDBManagerTaskType.EV_FIND_USER) {

				int queryForUserValue = -1;

				List<String> sharedUserName = new ArrayList<String>();

				AttributeValue userNameAttr = parameters.get("UN");
				String userName = (userNameAttr != null) ? userNameAttr.getS() : null;
				AttributeValue emailAttr = parameters.get("E");
				String email = (emailAttr != null) ? emailAttr.getS() : null;

				// If continueScan is present, no names are looked up, so sharedUserName stays
				// empty and no rows are gathered. A value of 0 drops the cursor and restarts the
				// scan; any other value keeps the cursor given through setLastKeyEvaluated.
				// Without continueScan the cursor is dropped, so a new search starts afresh.
				AttributeValue continueScan = parameters.get("continueScan");
				if (continueScan != null)
				{
					// The number is truncated, so "0.5" counts as 0 and restarts the scan.
					int doScan = (int) Double.valueOf(continueScan.getN()).doubleValue();
					if (doScan == 0)
					{
						lastKeyEvaluated = null;
					}
				} else {
					lastKeyEvaluated = null;
					// The account is looked up by the lower-cased name. A found row contributes
					// its CSN, or the typed name when CSN is absent; no row contributes nothing.
					if (userName != null) {
						Map<String, AttributeValue> userNameKey = new HashMap<String, AttributeValue>();
						userNameKey.put("UN", new AttributeValue().withS(userName.toLowerCase()));
						Map<String, AttributeValue> findUserAccount = DDBManager.findInTable(DDBConstants.table("USER_ACCOUNTS"), userNameKey, null);
						if (findUserAccount != null && !findUserAccount.isEmpty()) {
							// We found something, so use CSN value
							AttributeValue csnValue = findUserAccount.get("CSN");
							if (csnValue != null)
							{
								sharedUserName.add(csnValue.getS());
							} else {
								sharedUserName.add(userName);
							}
						}
					}

					if (email != null) {
						Map<String, AttributeValue> emailKey = new HashMap<String, AttributeValue>();
						emailKey.put("E", new AttributeValue().withS(email.toLowerCase()));
						Map<String, AttributeValue> findReferral = DDBManager.findInTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailKey, null);
						if (findReferral != null && !findReferral.isEmpty()) {
							// Referral names are added only when the row's D number is 0; a row
							// with D of 1 contributes no names.
							if (Double.valueOf(findReferral.get("D").getN()).intValue() == 0) {
								List<String> findReferralSet = findReferral.get("UN").getSS();
								for (int i = 0; i < findReferralSet.size(); i++) {
									sharedUserName.add(findReferralSet.get(i));
								}
							}
						}
					}
				}

				// sharedUserName is passed to the scan and then iterated, so whatever names it
				// holds afterwards are each looked up below.
				queryForUserValue = DDBManager.scanForUserAndEmail(userName, email, sharedUserName, lastKeyEvaluated);
				if (queryForUserValue == 0) {
					// Go through each found item and gather stats

					List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();

					Map<String, AttributeValue> userNameKey = new HashMap<String, AttributeValue>();

					AttributeValue userNameVal = new AttributeValue();
					// A null lookup stops the loop with RESULT_FIND_INCOMPLETE and keeps the rows
					// already gathered; an empty map is skipped without error.
					for (String sharedUserNameVal : sharedUserName) {
						userNameVal.withS(sharedUserNameVal);
						userNameKey.clear();
						userNameKey.put("UN", userNameVal);
						Map<String, AttributeValue> findUser = DDBManager.findInTable(DDBConstants.table("USERS_AND_HEARTS"), userNameKey, null);
						if (findUser != null) {
							if (findUser.size() > 0) {
								resultValues.add(findUser);
							}
						} else {
							queryForUserValue = DDBConstants.RESULT_FIND_INCOMPLETE;
							break;
						}
					}

					result.setResultCode(queryForUserValue);
					result.setResultParameters(resultValues);

					// Return the last key evaluated map data here
					Map<String, AttributeValue> lastKey = DDBManager.getLastKeyEvaluated();
					result.setLastKeyEvaluated(lastKey);
					lastKeyEvaluated = null;

					return result;
				} else {
					result.setResultCode(queryForUserValue);
				}
			} else if (types[0] == DDBManagerTaskType.EV_GET_TOP_LISTS) {
				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				// Top lists live in one row under the fixed LID "Lists"; a missing row gives code
				// -1.
				key.put("LID", new AttributeValue().withS("Lists"));
				Map<String, AttributeValue> topLists = DDBManager.findInTable(DDBConstants.table("TOP_LISTS"), key, null);
				if (topLists != null) {
					List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
					// Get the client and table version from the topLists
					
					AttributeValue clientValue = parameters.get("CV");
					AttributeValue tableValue = topLists.get("CV");
					int clientVersion = (int) Double.valueOf(clientValue.getN()).doubleValue();
					int tableVersion = (int) Double.valueOf(tableValue.getN()).doubleValue();
					
					// If the client is at least as recent as the table, proceed as usual
					if (clientVersion >= tableVersion)
					{
						result.setResultCode(DDBConstants.RESULT_SUCCESS);
					} else {
						// Otherwise, only return the table's CV
						topLists.clear();
						topLists.put("CV", tableValue);
						result.setResultCode(DDBConstants.RESULT_INCOMPATIBLE_VERSION);
					}
					resultValues.add(topLists);
					result.setResultParameters(resultValues);
				} else {
					result.setResultCode(-1);
				}
			} else if ((types[0] == DDBManagerTaskType.EV_GET_TOP_USER) ||
						(types[0] == DDBManagerTaskType.EV_GET_TOP_EGG)){
				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				key.put("UN", parameters.get("UN"));
				Map<String, AttributeValue> topUser = DDBManager.findInTable(DDBConstants.table("TOP_USERS"), key, null);
				Map<String, AttributeValue> userAndHearts = DDBManager.findInTable(DDBConstants.table("USERS_AND_HEARTS"), key, null);
				if (topUser != null && userAndHearts != null)
				{
					List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
					
					AttributeValue clientValue = parameters.get("CV");
					AttributeValue tableValue = topUser.get("CV");
					int clientVersion = (int) Double.valueOf(clientValue.getN()).doubleValue();
					int tableVersion = (int) Double.valueOf(tableValue.getN()).doubleValue();
					
					// If the client is at least as recent as the table, proceed as usual
					Map<String, AttributeValue> returnValues = new HashMap<String, AttributeValue>();
					if (clientVersion >= tableVersion)
					{
						result.setResultCode(DDBConstants.RESULT_SUCCESS);
						// Send back the EID if the client supplied one
						AttributeValue eidValue = parameters.get("EID");
						if (eidValue != null)
						{
							returnValues.put("EID", eidValue);
						}
						
						returnValues.putAll(userAndHearts);
						// topUser is merged last, so its values win over USERS_AND_HEARTS on
						// shared keys.
						returnValues.putAll(topUser);
					} else {
						// Otherwise, only return the table's CV
						result.setResultCode(DDBConstants.RESULT_INCOMPATIBLE_VERSION);
						returnValues.put("CV", tableValue);
					}
					resultValues.add(returnValues);
					result.setResultParameters(resultValues);
				} else {
					result.setResultCode(DDBConstants.RESULT_PROFILE_NOT_FOUND);
				}
			} else if (types[0] == DDBManagerTaskType.EV_GET_RANDOM_EGG) {
				Map<String, AttributeValue>randomRID = new HashMap<String, AttributeValue>();
				randomRID.put("RID", parameters.get("RID"));
				Map<String, AttributeValue>randomEgg = DDBManager.findInTable(DDBConstants.table("RANDOM_EGGS"), randomRID, null);
				
				// If the requested egg isn't found, try again with a key of 1
				if (randomEgg == null)
				{
					// The fallback key is the number 1. If that row is also missing, randomEgg
					// stays null and the result is RESULT_PROFILE_NOT_FOUND.
					randomRID.put("RID", new AttributeValue().withN("1"));
					randomEgg = DDBManager.findInTable(DDBConstants.table("RANDOM_EGGS"), randomRID, null);
				}
				
				Log.d(TAG, "Retrieving random egg with RID of " + randomRID.get("RID").getN());

				Map<String, AttributeValue> userAndHearts = null;
				if (randomEgg != null)
				{
					randomRID.clear();
					// The heart row is fetched for the egg's owner, named by the egg row's UN, not
					// for the requester.
					randomRID.put("UN", randomEgg.get("UN"));
					userAndHearts = DDBManager.findInTable(DDBConstants.table("USERS_AND_HEARTS"), randomRID, null);
				}
				
				if (randomEgg != null && userAndHearts != null)
				{
					List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
					
					randomRID.clear();
					randomRID.put("UN", randomEgg.get("UN"));

					AttributeValue clientValue = parameters.get("CV");
					AttributeValue tableValue = randomEgg.get("CV");
					int clientVersion = (int) Double.valueOf(clientValue.getN()).doubleValue();
					int tableVersion = (int) Double.valueOf(tableValue.getN()).doubleValue();

					// If the client is at least as recent as the table, proceed as usual
					Map<String, AttributeValue> returnValues = new HashMap<String, AttributeValue>();
					if (clientVersion >= tableVersion)
					{
						result.setResultCode(DDBConstants.RESULT_SUCCESS);
						returnValues.putAll(userAndHearts);
						// randomEgg is merged last, so its values win on keys it shares with the
						// owner's heart row.
						returnValues.putAll(randomEgg);
					} else {
						// Otherwise, only return the table's CV
						result.setResultCode(DDBConstants.RESULT_INCOMPATIBLE_VERSION);
						returnValues.put("CV", tableValue);
					}
					resultValues.add(returnValues);
					result.setResultParameters(resultValues);

				} else {
					result.setResultCode(DDBConstants.RESULT_PROFILE_NOT_FOUND);
				}
			} else if (types[0] == DDBManagerTaskType.EV_HEART_EGG) {
				// Get the class and increment its heart count
				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				key.put("UN", parameters.get("UN"));

				// B is parsed as a float and truncated, so "2" and "2.7" both target the attribute
				// B2H.
				Number numValue = Float.valueOf(parameters.get("B").getN());

				String attributeName = String.format("B%dH", numValue.intValue());
				int heartEggValue = DDBManager.incrementField(DDBConstants.table("USERS_AND_HEARTS"), key, null, null, attributeName);
				
				result.setResultCode(heartEggValue);
				// Go ahead and increment the user's total hearts
				if (heartEggValue == 0) {
					// The total H is incremented only after the per-egg count succeeds, and its
					// outcome replaces the result code.
					result.setResultCode(DDBManager.incrementField(DDBConstants.table("USERS_AND_HEARTS"), key, null, null, "H"));
				}
			} else if (types[0] == DDBManagerTaskType.EV_INVITE) {
				List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();

				// The DDBManager call fills resultValues, and its return value becomes the result
				// code.
				result.setResultCode(DDBManager.addReferralsToReferralTable(parameters, resultValues));
				result.setResultParameters(resultValues);

			} else if (types[0] == DDBManagerTaskType.EV_UPDATE_GUEST_LIST) {
				List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
				result.setResultCode(DDBManager.updateGuestList(parameters, resultValues));
				result.setResultParameters(resultValues);
			} else if (types[0] == DDBManagerTaskType.EV_TRICK_OR_TREAT) {
				// Increment the user's trick-or-treat count
				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				key.put("UN", parameters.get("UN"));

				int trickOrTreatValue = DDBManager.incrementField(DDBConstants.table("USERS_AND_HEARTS"), key, null, null, "TT");
				
				result.setResultCode(trickOrTreatValue);
			} else if (types[0] == DDBManagerTaskType.EV_SEND_EVENT) {
				// Only the six event attributes present in parameters go into the stored item.
				HashMap<String,AttributeValue> item = new HashMap<String,AttributeValue>();
				copyValue(parameters, item, "RU");
				copyValue(parameters, item, "TS");
				copyValue(parameters, item, "SU");
				copyValue(parameters, item, "EID");
				copyValue(parameters, item, "EP1");
				copyValue(parameters, item, "EP2");

				result.setResultCode(DDBManager.insertIntoTable(DDBConstants.table("EGGVERSE_EVENTS"), item));
			} else if (types[0] == DDBManagerTaskType.EV_QUERY_EVENTS) {
				List<Map<String, AttributeValue>> foundEvents = new ArrayList<Map<String, AttributeValue>>();
				List<Map<String, AttributeValue>> matchingEvents = new ArrayList<Map<String, AttributeValue>>();
				
				HashMap<String,AttributeValue> item = new HashMap<String,AttributeValue>();
				copyValue(parameters, item, "RU");
				// Events are queried by RU alone; matching on the other parameters happens in the
				// loop below.
				int queryFromTableValue = DDBManager.queryFromTable(DDBConstants.table("EGGVERSE_EVENTS"), item, null, foundEvents);
				
				if (queryFromTableValue == 0)
				{
					// Keep only the events that match every given parameter
					for (Map<String, AttributeValue> parsingEvent : foundEvents)
					{
						boolean matching = true;
						for (Map.Entry<String, AttributeValue> entry : parameters.entrySet())
						{
							if (matching)
							{
								AttributeValue targetValue = parsingEvent.get(entry.getKey());
								// A parameter the event lacks gives null, which does not equal a
								// present value, so that event is dropped. RU always matches,
								// because the query used it.
								matching = entry.getValue().equals(targetValue);
							} else {
								break;
							}
						}
						if (matching)
						{
							matchingEvents.add(parsingEvent);
						}
					}
				}
				
				result.setResultCode(queryFromTableValue);
				result.setResultParameters(matchingEvents);
			} else if (types[0] == DDBManagerTaskType.EV_REMOVE_EVENTS) {
				// Pairs are numbered from 1: "1RU"/"1TS", "2RU"/"2TS", and so on. The loop stops
				// at the first number missing either key, so with 30 pairs the first 25 go in one
				// batch and the last 5 are sent after the loop.
				int count = 1;
				// Number of write requests cannot exceed batch limit of 25
				// Do this until all attributes with correct prefix are exhausted
				ArrayList<WriteRequest> wRs = new ArrayList<WriteRequest>();
				int batchRemoveValue = 0;
				while (true)
				{
					String prefix = Integer.toString(count);
					DeleteRequest dR = new DeleteRequest();

					AttributeValue ru = parameters.get(prefix + "RU");
					if (ru != null)
					{
						dR.addKeyEntry("RU", ru);
					} else {
						break;
					}

					AttributeValue ts = parameters.get(prefix + "TS");
					if (ts != null)
					{
						dR.addKeyEntry("TS", ts);
					} else {
						break;
					}

					WriteRequest wR = new WriteRequest(dR);

					wRs.add(wR);

					// The batch is sent once it reaches 25 requests, the DynamoDB limit for a
					// batch write. The loop repeats while wRs still holds 25, so it only ends once
					// batchRemoveFromTable shrinks wRs or after five failed calls, with a 1 ms
					// pause between attempts. After five failed calls no more events are sent.
					if (wRs.size() == 25)
					{
						int j = 0;
						do
						{
							if (j > 0)
							{
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									// Restores the interrupt flag and stops retrying this batch.
									Thread.currentThread().interrupt();
									break;
								}
							}
							batchRemoveValue = DDBManager.batchRemoveFromTable(DDBConstants.table("EGGVERSE_EVENTS"), wRs);
							j++;
						} while ((wRs.size() == 25 && batchRemoveValue >= 0) || (batchRemoveValue < 0 && j < 5));
						// Breaking here leaves the remaining pairs unsent and skips the final
						// flush, whose guard needs batchRemoveValue >= 0.
						if (batchRemoveValue < 0)
						{
							break;
						}
					}
					count++;
				}
				int k = 0;
				// Sends the remainder. It repeats while wRs is non-empty and the calls succeed, or
				// up to five failed calls with 1 ms pauses; the last call's value becomes the
				// result code.
				if (wRs.size() > 0 && batchRemoveValue >= 0)
				{
					do {
						if (k > 0)
						{
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								break;
							}
						}
						batchRemoveValue = DDBManager.batchRemoveFromTable(DDBConstants.table("EGGVERSE_EVENTS"), wRs);
						k++;
					} while ((wRs.size() > 0 && batchRemoveValue >= 0) || (batchRemoveValue < 0 && k < 5));
				}

				// With no numbered pairs at all, no call is made and the code stays 0.
				result.setResultCode(batchRemoveValue);
			} else if (types[0] == DDBManagerTaskType.EV_COUNT_EVENTS) {
				HashMap<String,AttributeValue> item = new HashMap<String,AttributeValue>();
				Map<String,AttributeValue> countItem = new HashMap<String,AttributeValue>();				
				List<Map<String, AttributeValue>> resultList = new ArrayList<Map<String, AttributeValue>>();
				copyValue(parameters, item, "RU");
				
				int queryCount = DDBManager.countFromTable(DDBConstants.table("EGGVERSE_EVENTS"), item);

				// The count is returned as a decimal string under "count", so 7 becomes "7". The
				// code is set to success whatever countFromTable returned.
				countItem.put("count", new AttributeValue().withN(Integer.toString(queryCount)));
				resultList.add(countItem);
				result.setResultCode(DDBConstants.RESULT_SUCCESS);
				result.setResultParameters(resultList);
			} else if (types[0] == DDBManagerTaskType.EV_REDEEM_CODE) {
				List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
				
				// Same pattern as the invite branch: DDBManager fills resultValues and returns the
				// code. The webstore and egg launch branches below work the same way.
				result.setResultCode(DDBManager.redeemCode(parameters, resultValues));
				result.setResultParameters(resultValues);
			} else if (types[0] == DDBManagerTaskType.EV_UPLOAD_CODE) {
				// uploadCode's return value is the whole answer; no result maps are set.
				int uploadResult = DDBManager.uploadCode(parameters);
				
				result.setResultCode(uploadResult);
			} else if (types[0] == DDBManagerTaskType.EV_CHECK_WEBSTORE) {
				List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
				
				result.setResultCode(DDBManager.checkWebstore(parameters, resultValues));
				result.setResultParameters(resultValues);
			} else if (types[0] == DDBManagerTaskType.EV_CHECK_EGGLAUNCH) {
				List<Map<String, AttributeValue>> resultValues = new ArrayList<Map<String, AttributeValue>>();
				
				result.setResultCode(DDBManager.checkEggLaunch(parameters, resultValues));
				result.setResultParameters(resultValues);
			}
		} else {
			// The checks run in order: a 401 credential response wins over 404, which wins over an
			// UNREACHABLE table. Anything else, including a service that is not running, reports
			// maintenance.
			if (credentialsResponse.getResponseCode() == 401)
			{
				result.setResultCode(DDBConstants.RESULT_AUTH_UNAUTHORIZED);
			} else if (credentialsResponse.getResponseCode() == 404) {
				result.setResultCode(DDBConstants.RESULT_AUTH_UNREACHABLE);
			} else if (tableStatus.equalsIgnoreCase("UNREACHABLE")) {
				result.setResultCode(DDBConstants.RESULT_UNAVAILABLE_UNREACHABLE);
			} else {
				result.setResultCode(DDBConstants.RESULT_UNAVAILABLE_MAINTENANCE);
			}
		}

		return result;
	}

	/**
	 * AsyncTask calls this on the main thread with doInBackground's result. The task itself is
	 * passed along so the listener can read its state.
	 */
	@Override
	protected void onPostExecute(DDBManagerTaskResult result) {
		if (listener != null) {
			listener.onTaskCompleted(this, result);
		}
	}

	/**
	 * Must be called before execute; the map is kept as given, and EV_QUERY_EVENTS matches events
	 * against every entry in it.
	 */
	public void setParams(Map<String, AttributeValue> params) {
		parameters = params;
	}

	public void setListener(DDBManagerTaskListener aListener) {
		listener = aListener;
	}

	public void setCustom(Object aCustom) {
		custom = aCustom;
	}

	/**
	 * Honoured only for EV_FIND_USER, and only when parameters carry a non-zero continueScan;
	 * otherwise it is reset before the scan.
	 */
	public void setLastKeyEvaluated(Map<String, AttributeValue> last) {
		lastKeyEvaluated = last;
	}
}
