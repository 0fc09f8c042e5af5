/*
 * Reads and writes DynamoDB tables for user credentials, user records with per-basket egg data, a
 * per-user hearts table, an e-mail referral table, service status entries and redeemable reward
 * codes. Methods that call DynamoDB take the client from the shared AWSWrapper client manager, and
 * most of them pass an AmazonServiceException to its wipeCredentialsOnAuthError before turning the
 * failure into a return value. The higher-level methods are built on the generic findInTable,
 * insertIntoTable, updateInTable, query and scan helpers, and use six parallel arrays of
 * per-basket attribute names indexed by basket number. Two static fields carry state between
 * calls: the failure flag of the latest findInTable call, and the continuation key that
 * scanForUserAndEmail leaves for getLastKeyEvaluated. Referral entries store each user's avatar
 * icon plus a position offset of (position + 1) * 1000, which several methods add or strip.
 */
package com.brarilio.aws;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.utils.AWSWrapper;
import com.amazonaws.utils.AmazonClientManager;

import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DDBManager {
    private static final String TAG = "DDBManager";

    /**
     * Per-basket attribute names for basket numbers 1 to 18. Index 0 holds a placeholder so that
     * basket n reads entry n directly, which is why every loop uses i + 1. The six arrays are
     * parallel: one index names the related attributes of one basket in each array. The DB
     * attribute in this array is kept only in the users table.
     */
    private static final String[] lookupAttrBasket =
            { "Invalid",
              "B1DB","B2DB","B3DB","B4DB","B5DB","B6DB","B7DB","B8DB","B9DB",
              "B10DB","B11DB","B12DB","B13DB","B14DB","B15DB","B16DB","B17DB","B18DB"};
    /**
     * Egg file-name attribute per basket, written to both the users table and the hearts table. In
     * updateUserSharedData its presence in a request decides whether a basket is written or
     * deleted.
     */
    private static final String[] lookupAttrBasketEggFileName =
            { "Invalid",
              "B1EID","B2EID","B3EID","B4EID","B5EID","B6EID","B7EID","B8EID","B9EID",
              "B10EID","B11EID","B12EID","B13EID","B14EID","B15EID","B16EID","B17EID","B18EID"};
    /**
     * Egg name attribute per basket, copied to both the users table and the hearts table.
     */
    private static final String[] lookupAttrBasketEggName =
            { "Invalid",
              "B1EN","B2EN","B3EN","B4EN","B5EN","B6EN","B7EN","B8EN","B9EN",
              "B10EN","B11EN","B12EN","B13EN","B14EN","B15EN","B16EN","B17EN","B18EN"};
    /**
     * Egg type icon attribute per basket, written only to the hearts table.
     */
    private static final String[] lookupAttrBasketEggTypeIcon =
            { "Invalid",
              "B1EI","B2EI","B3EI","B4EI","B5EI","B6EI","B7EI","B8EI","B9EI",
              "B10EI","B11EI","B12EI","B13EI","B14EI","B15EI","B16EI","B17EI","B18EI"};
    /**
     * Hearts attribute per basket, kept only in the hearts table. It starts at 0, and
     * updateUserSharedData leaves an existing count alone.
     */
    private static final String[] lookupAttrBasketHearts =
            { "Invalid",
              "B1H","B2H","B3H","B4H","B5H","B6H","B7H","B8H","B9H",
              "B10H","B11H","B12H","B13H","B14H","B15H","B16H","B17H","B18H"};
    /**
     * Day of first write per basket, in whole days since the epoch. It is set once and is not
     * overwritten when the basket is updated.
     */
    private static final String[] lookupAttrBasketFirstWrite =
            { "Invalid",
              "B1D","B2D","B3D","B4D","B5D","B6D","B7D","B8D","B9D",
              "B10D","B11D","B12D","B13D","B14D","B15D","B16D","B17D","B18D"};

    /**
     * Continuation key of the latest scanForUserAndEmail page that had more items.
     * getLastKeyEvaluated hands it out once and then clears it. It is shared by every caller of
     * this class.
     */
    private static Map<String,AttributeValue> sLastKeyEvaluated = null;

    /* Set when the last findInTable call failed, so that its null can be told
     * apart from a missing item.
     */
    private static boolean sLastFindFailed = false;

    /* Add any new invitations in this record update to the referral table with associated user/expiry data.
     * Every referral entry encountered is added to results.  Returns 0, or -1 if a lookup fails.
     */
    public static int addReferralsToReferralTable(Map<String,AttributeValue> item,
            List<Map<String,AttributeValue>> results) {

        // emailkey holds one shared AttributeValue for "E". The loop rewrites its string for each
        // address, so this single key map serves every lookup.
        Map<String,AttributeValue> emailkey = new HashMap<String,AttributeValue>();
        AttributeValue invitedValue;
        AttributeValue emailValue = new AttributeValue();
        List<String> emailsToInvite;
        String userName;
        AttributeValue userNameValue;
        int expiry;
        int itemDate;

        // The request must carry INVITED as a string set, plus UN, EXPIRY and D. If one of them is
        // missing, a NullPointerException leaves this method, which has no try block.
        invitedValue = item.get("INVITED");
        emailsToInvite = invitedValue.getSS();
        userName = item.get("UN").getS();
        userNameValue = new AttributeValue().withS(userName);
        // Numbers are parsed through Double and then cast, so a stored form such as "30.0" is
        // accepted and any fraction is dropped. EXPIRY is added to a stored D below, so it uses
        // the same unit as D.
        expiry = (int)Double.valueOf(item.get("EXPIRY").getN()).doubleValue();
        itemDate = (int)Double.valueOf(item.get("D").getN()).doubleValue();

        emailkey.put("E", emailValue);

        for (String email : emailsToInvite) {
            // Addresses are lowercased so that the key matches entries written by
            // addUserToReferralTable, which also lowercases them.
            String lcemail = email.toLowerCase();
            emailValue.withS(lcemail);
            // findInTable returns null both for a missing entry and for a failed call.
            // sLastFindFailed is reset by every findInTable call and tells the two cases apart, so
            // it must be read before any other lookup runs.
            Map<String,AttributeValue> account = findInTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailkey, null);
            // Returning -1 here leaves in results the entries of the addresses handled earlier in
            // the loop.
            if (sLastFindFailed) {
                // The entry may exist, so it is not replaced by a new one.
                return -1;
            }

            if (account != null) {
                // The avatar comes from a single number if one is stored, otherwise from the last
                // element of a number set. It stays 0 when neither is stored.
                int avatar = 0;
                List<String> avatarlist;
                AttributeValue av = account.get("AI");

                if (av == null || av.getN() == null) {
                    if (av == null || av.getNS() == null) {
                    } else {
                        avatarlist = av.getNS();
                        // The last element of the set is used: for ["1003","2005"] the avatar is
                        // 2005, which is non-zero, so the entry counts as registered.
                        avatar = (int)Double.valueOf(avatarlist.get(avatarlist.size() - 1)).doubleValue();
                    }
                } else {
                    avatar = (int)Double.valueOf(av.getN()).doubleValue();
                }

                // An avatar of 0 marks an entry that only records an invitation. Such an
                // invitation lapses once the request's D is later than the stored D plus EXPIRY.
                // With a stored D of 100 and an EXPIRY of 30, a request D of 131 hands the entry
                // to this user, while 130 keeps the first inviter.
                if (avatar == 0) {
                    // Expire old entry.
                    if (itemDate > Double.valueOf(account.get("D").getN()).intValue() + expiry) {
                        Map<String,AttributeValueUpdate> updates =
                                new HashMap<String,AttributeValueUpdate>();
                        List<String> s;
                        AttributeValueUpdate u;
                        AttributeValue v = item.get("D");

                        u = new AttributeValueUpdate()
                               .withAction("PUT")
                               .withValue(v);
                        updates.put("D", u);

                        s = new ArrayList<String>();
                        s.add(userName);
                        v = new AttributeValue().withSS(s);
                        u = new AttributeValueUpdate()
                                .withAction("PUT")
                                .withValue(v);
                        updates.put("UN", u);

                        // updateInTable catches nothing, so a failure here throws out of this
                        // method. The ALL_NEW reply becomes the result entry, and its UN set is
                        // then replaced by the plain name so that every result reports one
                        // inviting user as a string.
                        account = updateInTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailkey, updates, ReturnValue.ALL_NEW);
                        account.put("UN", userNameValue);
                    } else {
                        // Even if we don't update the table, report the first inviting user as a single name.
                        List<String> users = account.get("UN").getSS();
                        account.put("UN", new AttributeValue().withS(users.get(0)));
                    }

                } else {
                    // This is a registered entry: its icons are returned as a number set with the
                    // position offsets removed.
                    av = account.get("AI");
                    if (av.getNS() == null || av.getNS().size() == 0) {
                        // Turn a single avatar icon into a set padded to the size of the user list.
                        List<String> iconlist = new ArrayList<String>();
                        if (av.getN() != null) {
                            iconlist.add(av.getN());
                        }
                        // The list is padded at the front with "1" until there is one icon per
                        // user name. With three names and a single stored "7", the list becomes
                        // ["1","1","7"]. A negative count skips the loop.
                        int missing = account.get("UN").getSS().size() - iconlist.size();
                        for (int j = 0; j < missing; j++) {
                            iconlist.add(j, "1");
                        }
                        account.put("AI", new AttributeValue().withNS(iconlist));
                    } else {
                        List<String> s = account.get("AI").getNS();
                        for (int i = 0; i < s.size(); i++) {
                            int icon = (int)Double.valueOf(s.get(i)).doubleValue();
                            if (icon > 1000) {
                                // Removes the thousands part, which is the position offset: 2005
                                // becomes 5. Values of 1000 or less are not touched. An exact
                                // multiple above 1000, such as 3000, would become 0 and is set to
                                // 1 instead.
                                icon = icon - ((icon / 1000) * 1000);
                                if (icon < 1) {
                                    Log.d(TAG, "Error encountered removing offset value from avatar icon " +
                                            icon + " at " + i);
                                    icon = 1;
                                }
                                s.set(i, Integer.toString(icon));
                            }
                        }
                    }
                }
            } else {
                // String set can't be empty - add the entry with just this user for now.
                List<String> s = new ArrayList<String>();
                AttributeValue v;

                // No entry exists yet, so a pending invitation is written. Its D is the request's
                // day, which stays non-zero until addUserToReferralTable sets it to 0. Its "AI" is
                // 0, so it reads as unregistered.
                account = new HashMap<String,AttributeValue>();

                s.add(userName);
                v = new AttributeValue().withSS(s);
                account.put("UN", v);

                // This is a fresh value rather than emailValue, which the loop rewrites for the
                // next address. The map kept in results therefore keeps this address.
                v = new AttributeValue().withS(lcemail);
                account.put("E", v);

                v = new AttributeValue().withN("0");
                account.put("AI", v);

                account.put("D", item.get("D"));

                // The insert result is not checked. The table receives UN as a set; only the copy
                // kept in results has UN replaced by the plain name.
                insertIntoTable(DDBConstants.table("ACCOUNT_REFERRAL"), account);
                account.put("UN", userNameValue);
            }

            // Every address that gets this far adds one map to results, in the order of the
            // INVITED set.
            results.add(account);
        }

        return 0;
    }

    /* Insert user login information into the UserAccounts, Users and UsersAndHearts tables.
     */
    public static int addUserAccount(Map<String,AttributeValue> item) {
        // Writes three tables in order and reads each one back before writing the next, so the
        // returned code names the first table whose entry could not be found. Earlier writes are
        // not undone when a later step fails.
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        int result = 0;
        HashMap<String,AttributeValue> accountValues = new HashMap<String,AttributeValue>();
        HashMap<String,AttributeValue> userValues = new HashMap<String,AttributeValue>();
        AttributeValue userNameValue;
        AttributeValue value;
        long today;
        String attrName;
        Map<String,AttributeValue> reply;

        try {
            // Whole days since the epoch, computed by integer division: a time of 90,000,000 ms
            // gives 1. This value is used as the creation day D and as each basket's first-write
            // day.
            today = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
            userNameValue = item.get("UN");

            /* Populate the credentials table first.
             */
            value = new AttributeValue().withS(userNameValue.getS().toLowerCase());
            // The credentials key is the lowercased name, so names that differ only in case
            // collide. CSN keeps the name as typed, and scanForUserAndEmail returns CSN in
            // preference to UN.
            accountValues.put("UN", value);
            accountValues.put("CSN", userNameValue);
            accountValues.put("E", item.get("E"));
            accountValues.put("P", item.get("P"));
            // The return code of insertIntoTable is ignored here; the doesUserAccountExist
            // read-back below decides success instead. putItem replaces any existing item that has
            // this key.
            insertIntoTable(DDBConstants.table("USER_ACCOUNTS"), accountValues);

            Log.d(TAG, "Adding to user accounts table");

            // A failed lookup also returns false, so a read error is reported as a write error for
            // this table. The thrown Exception only jumps to the catch, which keeps the code set
            // just before it.
            if (doesUserAccountExist(value) == false) {
                result = DDBConstants.RESULT_USER_ACCOUNTS_TABLE_WRITE_ERROR;
                throw new Exception();
            }

            /* Build the shared user data table entry.
             */
            userValues.put("UN", item.get("UN"));
            // The hearts-table entry starts with H and TT at 0 and D at today. Its UN keeps the
            // name as given, not lowercased, unlike the credentials key.
            userValues.put("AI", item.get("AI"));
            value = new AttributeValue();
            value.withN(String.valueOf(0));
            userValues.put("H", value);
            value = new AttributeValue();
            value.withN(String.valueOf(0));
            userValues.put("TT", value);
            value = new AttributeValue();
            value.withN(String.valueOf(today));
            userValues.put("D", value);

            // accountValues is reused for the users-table entry, so the credential attributes are
            // cleared from it first.
            accountValues.clear();
            accountValues.put("UN", item.get("UN"));
            accountValues.put("CV", item.get("CV"));

            // maxNumBaskets must not exceed 18, the last index of the name arrays. A basket is
            // stored only when its DB attribute is present. Its egg attributes are then copied
            // when present: EID and EN to both entries, and EI to the hearts entry only.
            for (int i = 0; i < DDBConstants.maxNumBaskets; i++) {
                attrName = lookupAttrBasket[i + 1];
                value = item.get(attrName);
                if (value != null) {
                    accountValues.put(attrName, value);

                    attrName = lookupAttrBasketEggFileName[i + 1];
                    value = item.get(attrName);
                    if (value != null) {
                        accountValues.put(attrName, value);
                        userValues.put(attrName, value);
                    }

                    attrName = lookupAttrBasketEggName[i + 1];
                    value = item.get(attrName);
                    if (value != null) {
                        accountValues.put(attrName, value);
                        userValues.put(attrName, value);
                    }

                    attrName = lookupAttrBasketEggTypeIcon[i + 1];
                    value = item.get(attrName);
                    if (value != null) {
                        userValues.put(attrName, value);
                    }

                    // Every stored basket starts in the hearts entry with 0 hearts and with today
                    // as its first-write day.
                    attrName = lookupAttrBasketHearts[i + 1];
                    value = new AttributeValue();
                    value.setN("0");
                    userValues.put(attrName, value);

                    attrName = lookupAttrBasketFirstWrite[i + 1];
                    value = new AttributeValue();
                    value.withN(String.valueOf(today));
                    userValues.put(attrName, value);
                }
            }

            // The users-table entry holds UN, CV, UDB and the attributes of the stored baskets.
            accountValues.put("UDB", item.get("UDB"));
            insertIntoTable(DDBConstants.table("USERS"), accountValues);

            Log.d(TAG, "Adding to users table");

            /* Make sure the Users entry was written.
             */
            userNameValue = item.get("UN");

            // The read-back is keyed by UN as given, the same way the entry was written. A null or
            // empty reply, which includes a failed lookup, stops the method before the hearts
            // table is written.
            accountValues.clear();
            accountValues.put("UN", userNameValue);
            reply = findInTable(DDBConstants.table("USERS"), accountValues, null);
            if (reply == null || reply.size() == 0) {
                result = DDBConstants.RESULT_USERS_TABLE_WRITE_ERROR;
                throw new Exception();
            }

            insertIntoTable(DDBConstants.table("USERS_AND_HEARTS"), userValues);

            Log.d(TAG, "Adding to users and hearts table");

            accountValues.clear();
            accountValues.put("UN", userNameValue);
            reply = findInTable(DDBConstants.table("USERS_AND_HEARTS"), accountValues, null);
            if (reply == null || reply.size() == 0) {
                result = DDBConstants.RESULT_USERS_AND_HEARTS_TABLE_WRITE_ERROR;
                throw new Exception();
            }

            result = DDBConstants.RESULT_SUCCESS;

        } catch (AmazonServiceException e) {
            // In this branch result keeps its current value, which is 0 unless a code was already
            // set.
            clientManager.wipeCredentialsOnAuthError(e);
        } catch (Exception ex) {
            // A code set before the throw is kept. Any other exception, such as a
            // NullPointerException from a missing UN, becomes RESULT_INVALID_PARAMETER.
            if (result == 0) {
                result = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        }
        return result;
    }

    /* Add a user to the referral table entry for its e-mail address.  Returns
     * the inviting user and expiry if the e-mail had a pending invitation,
     * null otherwise.
     */
    public static Map<String,AttributeValue> addUserToReferralTable(Map<String,AttributeValue> item, boolean existsOverride) {
        // There are three outcomes. With no entry, one is created for this user alone. An entry
        // whose avatar is 0, a pending invitation, is taken over by this user, and its inviter and
        // day are returned. An entry with a non-zero avatar gets this user appended. Errors are
        // caught here, so the caller only sees the returned map.
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AttributeValue emailValue;
        List<String> avatarlist = null;
        String userName;
        Map<String,AttributeValue> emailkey;
        int avatar = 0;
        Map<String,AttributeValue> reply = null;
        Map<String,AttributeValue> account = null;

        try {
            emailkey = new HashMap<String,AttributeValue>();

            emailValue = item.get("E");
            // The key is the lowercased address, matching the keys that
            // addReferralsToReferralTable writes.
            emailValue = new AttributeValue().withS(emailValue.getS().toLowerCase());
            userName = item.get("UN").getS();

            /* Fetch the existing referral item (if any), unless the lookup
             * is skipped.
             */
            if (!existsOverride) {
                // With existsOverride set, account stays null and the insert branch runs. Its put
                // replaces any entry already stored under this address.
                emailkey.put("E", emailValue);
                account = findInTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailkey, null);
                // A failed read throws, so that an entry that may exist is not overwritten by a
                // fresh one.
                if (sLastFindFailed) {
                    throw new Exception("Referral lookup failed.");
                }
            }

            if (account == null || account.size() <= 0) {
                List<String> s = new ArrayList<String>();
                AttributeValue v;

                // emailkey becomes the whole new item: E, UN as a one-name set, AI as a
                // one-element number set, and D of 0, the value that updateGuestList treats as a
                // registered address. The icon is stored without a position offset.
                emailkey.put("E", emailValue);
                s.add(userName);
                v = new AttributeValue();
                v.withSS(s);
                emailkey.put("UN", v);
                v = item.get("AI");

                s = new ArrayList<String>();
                s.add(v.getN());

                v = new AttributeValue().withNS(s);
                emailkey.put("AI", v);

                v = new AttributeValue().withN("0");
                emailkey.put("D", v);

                insertIntoTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailkey);
                Log.d(TAG, "Adding to account referral table");
            } else {
                Map<String,AttributeValueUpdate> updates =
                        new HashMap<String,AttributeValueUpdate>();

                // The current avatar is a single number if one is stored, otherwise the last
                // element of the number set. If neither exists, it stays 0 and a warning is
                // logged.
                AttributeValue v = account.get("AI");

                if (v == null || v.getN() == null) {
                    if (v == null || v.getNS() == null) {
                        Log.d(TAG, "Warning (addUserToReferralTable): No avatar value " +
                            "found for " + emailValue.getS());
                    } else {
                        avatarlist = v.getNS();
                        avatar = (int)Double.valueOf(avatarlist.get(avatarlist.size() - 1)).doubleValue();
                    }
                } else {
                    avatar = (int)Double.valueOf(v.getN()).doubleValue();
                }

                if (avatar == 0) {
                    /* There is an entry, but no avatar - it is a pending
                     * invitation, so replace it with this user.
                     */
                    if (avatarlist != null) {
                        Log.d(TAG, "Warning (addUserToReferralTable): An avatar list was found but the avatar icon was zero");
                    }

                    AttributeValueUpdate u;
                    List<String> s;

                    // reply carries the first inviting name and the stored D, which a pending
                    // entry holds as its invitation day. The caller receives them as INVITEE and
                    // EXPIRY.
                    reply = new HashMap<String,AttributeValue>();
                    s = account.get("UN").getSS();
                    reply.put("INVITEE", new AttributeValue().withS(s.get(0)));
                    reply.put("EXPIRY", account.get("D"));

                    s = new ArrayList<String>();
                    // The new icon gets the offset of position 1: an AI of 5 becomes "1005".
                    String str = Integer.toString((int)Double.valueOf(item.get("AI").getN()).doubleValue() + 1000);
                    s.add(str);
                    v = new AttributeValue().withNS(s);
                    u = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(v);
                    updates.put("AI", u);

                    s = new ArrayList<String>();
                    s.add(userName);
                    v = new AttributeValue();
                    v.withSS(s);
                    u = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(v);
                    updates.put("UN", u);

                    // D is set to 0 in every update path, which marks the address as registered.
                    v = new AttributeValue().withN("0");
                    u = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(v);
                    updates.put("D", u);
                } else {
                    AttributeValueUpdate u;
                    List<String> s;
                    int itemAvatar;
                    int offset;

                    // The current icons are copied into a new list, which starts empty when none
                    // are stored, so the edits below do not change the fetched item.
                    v = account.get("AI");

                    if (v == null || v.getN() == null) {
                        if (v == null || v.getNS() == null) {
                            Log.d(TAG, "Warning (addUserToReferralTable): No avatar icon value or set found for e-mail " + emailValue.getS());
                            s = new ArrayList<String>();
                        } else {
                            s = new ArrayList<String>();
                            s.addAll(v.getNS());
                        }
                    } else {
                        Log.d(TAG, "Warning (addUserToReferralTable): Registered entry contained a single avatar icon");
                        s = new ArrayList<String>();
                        s.add(v.getN());
                    }

                    // When there are more names than icons, the missing icons are filled in at the
                    // front as default icon 1 with their position offsets. Every existing icon is
                    // then re-based onto the offset of its new position. With three names and one
                    // icon "7", the list becomes ["1001","2001","3007"].
                    if (account.get("UN").getSS().size() > s.size()) {
                        int missing = account.get("UN").getSS().size() - s.size();
                        for (int j = 0; j < missing; j++) {
                            s.add(j, Integer.toString((j + 1) * 1000 + 1));
                        }

                        /* As well as filling in the missing values, re-base
                         * each existing value on its position's offset.
                         */
                        for (int i = missing; i < s.size(); i++) {
                            int icon = (int)Double.valueOf(s.get(i)).doubleValue();
                            if (icon < 1001) {
                                icon = icon + ((i + 1) * 1000);
                            } else {
                                // An icon that already has an offset first loses its old thousands
                                // part: 1005 at index 2 becomes 5 + 3000 = 3005.
                                icon = icon - ((icon / 1000) * 1000);
                                icon = icon + ((i + 1) * 1000);
                            }
                            s.set(i, Integer.toString(icon));
                        }
                    }

                    itemAvatar = (int)Double.valueOf(item.get("AI").getN()).doubleValue();
                    /* Offset the new avatar icon by its position in the list.
                     */
                    offset = (s.size() + 1) * 1000;
                    // The new user's position is one past the current list. With three icons the
                    // offset is 4000, so an AI of 4 is stored as "4004".
                    s.add(Integer.toString(itemAvatar + offset));

                    v = new AttributeValue().withNS(s);
                    u = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(v);
                    updates.put("AI", u);

                    // The new name is appended to UN, which keeps the names in step with the icon
                    // positions.
                    s = new ArrayList<String>();
                    s.addAll(account.get("UN").getSS());
                    s.add(userName);
                    v = new AttributeValue().withSS(s);
                    u = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(v);
                    updates.put("UN", u);

                    v = new AttributeValue().withN("0");
                    u = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(v);
                    updates.put("D", u);
                }

                // The key here is emailkey holding only E, because this branch is reached only
                // after the lookup has put E into it. The ALL_NEW reply is not used.
                updateInTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailkey, updates, ReturnValue.ALL_NEW);
            }
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reply;
    }

    /* Runs the batch of write requests against the table.  Unprocessed
     * requests are left in keys and 2 is returned so the caller can retry;
     * 0 on success, -1 on error.
     */
    public static int batchRemoveFromTable(String table, ArrayList<WriteRequest> keys) {
        // keys is both input and output. When the call throws, keys is left as passed, so a result
        // of -1 leaves the whole batch available to retry. DynamoDB accepts at most 25 requests in
        // one batch write, so keys must stay within that limit.
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        BatchWriteItemRequest batch = new BatchWriteItemRequest();
        BatchWriteItemResult response;

        batch.addRequestItemsEntry(table, keys);

        try {
            response = ddb.batchWriteItem(batch);
            keys.clear();
            // Unprocessed items are looked up by this table's name because the request writes to
            // this one table only.
            List<WriteRequest> unprocessed = response.getUnprocessedItems().get(table);
            if (unprocessed != null && unprocessed.size() > 0) {
                keys.addAll(unprocessed);
                result = 2;
            }
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
            result = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        }
        return result;
    }

    /* Adds the ServiceStatus entry of the egg launch service for the request's
     * platform (EgglaunchGoogle for "googleplay", Egglaunch otherwise) to results.
     * Returns 0 if found, -408 if not.
     */
    public static int checkEggLaunch(Map<String,AttributeValue> item,
            List<Map<String,AttributeValue>> results) {
        AttributeValue platform = item.get(DDBConstants.attrEggLaunchPlatform);

        // The platform match is exact and case-sensitive. A missing attribute, a missing string or
        // any other value selects the general egg launch service.
        if (platform != null && "googleplay".equals(platform.getS())) {
            return findServiceStatus(DDBConstants.SERVICE_NAME_EGGLAUNCHGOOGLE, results);
        }
        return findServiceStatus(DDBConstants.SERVICE_NAME_EGGLAUNCH, results);
    }

    /* Adds the ServiceStatus entry of the webstore to results.
     * Returns 0 if found, -408 if not.
     */
    public static int checkWebstore(Map<String,AttributeValue> item,
            List<Map<String,AttributeValue>> results) {
        return findServiceStatus(DDBConstants.SERVICE_NAME_WEBSTORE, results);
    }

    /* Returns the number of items whose keys equal the given values, following
     * every page of query results.
     */
    public static int countFromTable(String table, Map<String,AttributeValue> bits) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        Map<String,AttributeValue> last = null;

        try {
            Iterator<Map.Entry<String,AttributeValue>> it;
            Map.Entry<String,AttributeValue> m;
            QueryRequest query = new QueryRequest(table);
            QueryResult r;

            // With COUNT, each page returns only a count and no items.
            query.setSelect("COUNT");

            // Each entry of bits becomes an equality key condition, so bits may only name key
            // attributes: the hash key and, optionally, the range key.
            it = bits.entrySet().iterator();

            while (it.hasNext()) {
                m = it.next();

                Condition con = new Condition();
                con.withAttributeValueList(m.getValue());
                con.withComparisonOperator(ComparisonOperator.EQ);
                query.addKeyConditionsEntry(m.getKey(), con);
            }

            // Follows LastEvaluatedKey page by page and sums the per-page counts. For example,
            // pages with 700 and 45 matches return 745.
            do {
                r = ddb.query(query);

                last = r.getLastEvaluatedKey();
                query.setExclusiveStartKey(last);

                result = result + r.getCount().intValue();
            } while (last != null);

        } catch (AmazonServiceException e) {
            // Returns whatever was counted before the error, so a service failure can look like 0
            // or a partial count. Other exceptions are not caught.
            clientManager.wipeCredentialsOnAuthError(e);
        }
        return result;
    }

    /**
     * Looks up the lowercased name in the credentials table and fetches only E. A missing account
     * and a failed lookup both give false; sLastFindFailed tells them apart.
     */
    public static boolean doesUserAccountExist(AttributeValue userName) {
        HashMap<String,AttributeValue> key = new HashMap<String,AttributeValue>();
        ArrayList<String> atts = new ArrayList<String>();
        Map<String,AttributeValue> reply;
        AttributeValue value;

        /* Check the credentials table to see if the username is already taken.
         */
        value = new AttributeValue().withS(userName.getS().toLowerCase());
        key.put("UN", value);
        atts.add("E");  // Something needs to be one of the attributes.
        reply = findInTable(DDBConstants.table("USER_ACCOUNTS"), key, atts);

        if (reply == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Wraps the name as a string value. The lowercasing is done by the overload this calls.
     */
    public static boolean doesUserAccountExist(String userName) {
        AttributeValue value = new AttributeValue();
        value.withS(userName);
        return doesUserAccountExist(value);
    }

    /**
     * Reads one item by its full primary key. attribs limits the attributes returned, and null
     * returns all of them. The result is null when no item has the key or when the call fails;
     * sLastFindFailed is set only in the failure case.
     */
    public static Map<String,AttributeValue> findInTable(String table,
                                      Map<String,AttributeValue> keys, List<String> attribs) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        Map<String,AttributeValue> result = null;
        // The flag is cleared first so that it always describes this call alone.
        sLastFindFailed = false;
        try {
            GetItemRequest getItemRequest = new GetItemRequest();
            getItemRequest.withTableName(table);
            getItemRequest.withKey(keys);
            getItemRequest.withAttributesToGet(attribs);
            GetItemResult getItemResult = ddb.getItem(getItemRequest);
            result = getItemResult.getItem();

        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
            sLastFindFailed = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            sLastFindFailed = true;
        }
        return result;
    }

    /**
     * Looks up one ServiceStatus entry by its name and appends it to results. A failed lookup is
     * reported the same way as a missing entry.
     */
    private static int findServiceStatus(String serviceName,
            List<Map<String,AttributeValue>> results) {
        Map<String,AttributeValue> key = new HashMap<String,AttributeValue>();
        Map<String,AttributeValue> found;

        key.put(DDBConstants.keyServiceName, new AttributeValue().withS(serviceName));
        found = findInTable(DDBConstants.table("SERVICE_STATUS"), key, null);

        if (found == null || found.isEmpty()) {
            return DDBConstants.RESULT_SERVICE_STATUS_MISSING;
        }
        results.add(found);
        return DDBConstants.RESULT_SUCCESS;
    }

    /**
     * Read-and-clear: a second call returns null until another scan stores a key. To read the next
     * page, pass the returned key back to scanForUserAndEmail as start.
     */
    public static Map<String,AttributeValue> getLastKeyEvaluated() {
        Map<String,AttributeValue> key = sLastKeyEvaluated;
        sLastKeyEvaluated = null;
        return key;
    }

    /* Returns the value of a service status if it exists, -1 otherwise.
     */
    public static int getServiceStatus(String serviceName) {
        // A missing entry, a failed lookup and a missing SS attribute all give -1.
        Map<String,AttributeValue> key = new HashMap<String,AttributeValue>();
        Map<String,AttributeValue> found;
        AttributeValue value;

        key.put("SN", new AttributeValue().withS(serviceName));
        found = findInTable(DDBConstants.table("SERVICE_STATUS"), key, null);

        if (found != null) {
            value = found.get("SS");
            if (value != null) {
                // SS is parsed with Integer.valueOf, which accepts only a plain integer such as
                // "2".
                return Integer.valueOf(value.getN()).intValue();
            }
        }

        return -1;
    }

    /**
     * Gets the current status of the DynamoDB table.
     *
     * @param tableName The name of the table to check the status of.
     *
     * @return The current status of the specified table, such as: CREATING,
     *         ACTIVE, etc., UNREACHABLE if the service can't be reached, or
     *         an empty string if the status is unknown.
     */
    public static String getTableStatus(String tableName) {

        String tableStatus = "";
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();

        // In this SDK AmazonServiceException extends AmazonClientException, so the service branch
        // must come first; it leaves the status as an empty string. A client error caused by
        // UnknownHostException gives UNREACHABLE, any other client error gives an empty string,
        // and any other exception gives UNREACHABLE.
        try {
            DescribeTableResult result = ddb.describeTable(
                    new DescribeTableRequest().withTableName(tableName));
            TableDescription description = result.getTable();

            if (description != null) {
                if (description.getTableStatus() != null) {
                    tableStatus = description.getTableStatus();
                }
            } else {
                tableStatus = "Describe table result missing description";
            }
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
        } catch ( AmazonClientException ace ) {
            // Did we get an UnknownHostException?
            if (ace.getCause() instanceof UnknownHostException) {
                Log.d("EggverseClient", "Exception:" + ace.getMessage());
                tableStatus = "UNREACHABLE";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            tableStatus = "UNREACHABLE";
        }
        return tableStatus;
    }

    /**
     * Adds 1 to incFieldName with an ADD update, which creates the item or the attribute with the
     * value 1 when it is missing. When both bounded arguments are given, the update happens only
     * if the stored boundedFieldName equals boundedFieldValue.
     */
    public static int incrementField(String table, Map<String,AttributeValue> keys,
            String boundedFieldName, AttributeValue boundedFieldValue,
            String incFieldName) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = DDBConstants.RESULT_DATA_MISSING;
        try {
            UpdateItemResult r;
            Map<String,AttributeValueUpdate> updates =
                    new HashMap<String,AttributeValueUpdate>();
            AttributeValueUpdate u = new AttributeValueUpdate()
                    .withAction("ADD")
                    .withValue(new AttributeValue().withN("1"));
            updates.put(incFieldName, u);
            ReturnValue rv = ReturnValue.ALL_NEW;
            UpdateItemRequest ureq = new UpdateItemRequest();
            Map<String,ExpectedAttributeValue> expects = null;

            if (boundedFieldName != null && boundedFieldValue != null) {
                expects = new HashMap<String,ExpectedAttributeValue>();
                expects.put(boundedFieldName, new ExpectedAttributeValue()
                        .withValue(boundedFieldValue)
                        .withExists(true));
            }

            ureq = ureq.withTableName(table)
                    .withKey(keys)
                    .withAttributeUpdates(updates)
                    .withReturnValues(rv);

            if (expects != null) {
                ureq = ureq.withExpected(expects);
            }

            r = ddb.updateItem(ureq);

            // Success requires the ALL_NEW reply to contain the incremented field. Otherwise the
            // result stays RESULT_DATA_MISSING.
            if (r != null && r.getAttributes().get(incFieldName) != null) {
                result = DDBConstants.RESULT_SUCCESS;
            }
        } catch (AmazonServiceException e) {
            // A failed condition arrives as ConditionalCheckFailedException, a subtype of
            // AmazonServiceException, and also returns RESULT_DATA_MISSING. Other exceptions are
            // not caught.
            clientManager.wipeCredentialsOnAuthError(e);
        }
        return result;
    }

    /**
     * Writes item with putItem, which replaces any item with the same key because no condition is
     * set. Returns 0 on success and RESULT_INVALID_PARAMETER on any exception.
     */
    public static int insertIntoTable(String table, Map<String,AttributeValue> item) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        try {
            PutItemRequest put = new PutItemRequest();
            put.withTableName(table);
            put.withItem(item);
            ddb.putItem(put);
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
            result = DDBConstants.RESULT_INVALID_PARAMETER;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = DDBConstants.RESULT_INVALID_PARAMETER;
        }
        return result;
    }

    /* Queries the provided table for items whose keys equal the given values,
     * adding every page of results to items.  Returns 0 on success, -1 on error.
     */
    public static int queryFromTable(String table, Map<String,AttributeValue> keys,
                         List<String> attribs, List<Map<String,AttributeValue>> items) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        Map<String,AttributeValue> last;

        try {
            Iterator<Map.Entry<String,AttributeValue>> it;
            QueryResult r;
            Map.Entry<String,AttributeValue> m;
            // Each entry of keys becomes an equality key condition, so keys may only name key
            // attributes. An attribs of null returns all attributes.
            QueryRequest query = new QueryRequest(table);

            query.setAttributesToGet(attribs);
            it = keys.entrySet().iterator();

            while (it.hasNext()) {
                m = it.next();

                Condition con = new Condition();
                con.withAttributeValueList(m.getValue());
                con.withComparisonOperator(ComparisonOperator.EQ);
                query.addKeyConditionsEntry(m.getKey(), con);
            }

            // Pages are added as they arrive, so after an error items can still hold the earlier
            // pages even though -1 is returned.
            do {
                r = ddb.query(query);

                last = r.getLastEvaluatedKey();
                query.setExclusiveStartKey(last);

                items.addAll(r.getItems());
            } while (last != null);

        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
            result = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Redeems a customer-item code once. The code must exist and be active, and redeemed must read
     * 0. The increment of redeemed is conditional on it still being 0, so two concurrent
     * redemptions cannot both succeed. A reward with no redeemed attribute is returned without any
     * update. On success, the reward's amounts are appended to outputItems.
     */
    public static int redeemCode(Map<String,AttributeValue> item,
                 List<Map<String,AttributeValue>> outputItems) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        Map<String,AttributeValue> keyItems = new HashMap<String,AttributeValue>();
        Map<String,AttributeValue> reward;
        AttributeValue tmpAtt;

        /* Fetch the reward item.
         */
        keyItems.put("CIC", item.get("CIC"));
        // A failed lookup returns null and is reported as an invalid code.
        reward = findInTable(DDBConstants.table("REWARDS"), keyItems, null);
        if (reward == null || reward.isEmpty()) {
            result = DDBConstants.RESULT_CUSTOMER_ITEM_CODE_INVALID;
        } else {
            /* First check that the reward is active.
             */
            tmpAtt = reward.get("active");

            // A missing active attribute counts as active. The test compares text, so only the
            // exact string "1" passes.
            if (tmpAtt != null && tmpAtt.getN().compareTo("1") != 0) {
                result = DDBConstants.RESULT_CUSTOMER_ITEM_CODE_INACTIVE;
            } else {
                tmpAtt = reward.get("redeemed");

                if (tmpAtt != null) {
                    // The comparison is also on text, so only the exact string "0" counts as not
                    // yet redeemed.
                    if (tmpAtt.getN().compareTo("0") == 0) {
                        try {
                            UpdateItemResult r;
                            Map<String,AttributeValueUpdate> updates =
                                    new HashMap<String,AttributeValueUpdate>();
                            AttributeValueUpdate u = new AttributeValueUpdate()
                                    .withAction("ADD")
                                    .withValue(new AttributeValue().withN("1"));
                            updates.put("redeemed", u);
                            ReturnValue rv = ReturnValue.ALL_NEW;
                            Map<String,ExpectedAttributeValue> expects =
                                    new HashMap<String,ExpectedAttributeValue>();
                            // The expected value is the redeemed value just read, so a redemption
                            // that happens between the read and this update makes the condition
                            // fail.
                            expects.put("redeemed", new ExpectedAttributeValue()
                                    .withValue(tmpAtt)
                                    .withExists(true));

                            r = ddb.updateItem(
                                   new UpdateItemRequest().withTableName(DDBConstants.table("REWARDS")).withKey(keyItems)
                                   .withAttributeUpdates(updates).withExpected(expects)
                                   .withReturnValues(rv));

                            if (r != null) {
                                // The new redeemed count must be exactly one.
                                AttributeValue redeemed = r.getAttributes() == null ? null
                                        : r.getAttributes().get("redeemed");
                                // ADD on 0 must give 1. Any other value in the reply, or no value,
                                // is reported as already redeemed.
                                if (redeemed == null || redeemed.getN() == null
                                        || Double.valueOf(redeemed.getN()).doubleValue() != 1) {
                                    result = DDBConstants.RESULT_CUSTOMER_ITEM_CODE_REDEEMED;
                                }
                            } else {
                                result = DDBConstants.RESULT_DATA_MISSING;
                            }

                        } catch (ConditionalCheckFailedException e) {
                            result = DDBConstants.RESULT_CUSTOMER_ITEM_CODE_REDEEMED;
                        } catch (AmazonServiceException e) {
                            clientManager.wipeCredentialsOnAuthError(e);
                            // A service error other than the failed condition gives
                            // RESULT_DATA_MISSING. Only these two exception types are caught.
                            result = DDBConstants.RESULT_DATA_MISSING;
                        }
                    } else {
                        result = DDBConstants.RESULT_CUSTOMER_ITEM_CODE_REDEEMED;
                    }
                }

                /* Return the reward contents if nothing went wrong.
                 */
                if (result == 0) {
                    // keyItems is reused for the reply. After the clear it receives CIC plus each
                    // of the nine reward attributes that is present.
                    keyItems.clear();
                    keyItems.put("CIC", reward.get("CIC"));
                    tmpAtt = reward.get("coins");
                    if (tmpAtt != null) { keyItems.put("coins", tmpAtt); }
                    tmpAtt = reward.get("books");
                    if (tmpAtt != null) { keyItems.put("books", tmpAtt); }
                    tmpAtt = reward.get("clothes");
                    if (tmpAtt != null) { keyItems.put("clothes", tmpAtt); }
                    tmpAtt = reward.get("food");
                    if (tmpAtt != null) { keyItems.put("food", tmpAtt); }
                    tmpAtt = reward.get("hygene");
                    if (tmpAtt != null) { keyItems.put("hygene", tmpAtt); }
                    tmpAtt = reward.get("medicine");
                    if (tmpAtt != null) { keyItems.put("medicine", tmpAtt); }
                    tmpAtt = reward.get("iap");
                    if (tmpAtt != null) { keyItems.put("iap", tmpAtt); }
                    tmpAtt = reward.get("charms");
                    if (tmpAtt != null) { keyItems.put("charms", tmpAtt); }
                    tmpAtt = reward.get("eggbaby");
                    if (tmpAtt != null) { keyItems.put("eggbaby", tmpAtt); }

                    outputItems.add(keyItems);
                }
            }
        }

        return result;
    }

    /* Remove the entry matching the specified key (and any expected
     * attribute values specified in expects) from the specified table.
     *
     * Returns 0 on success, -1 on error.
     */
    public static int removeFromTable(String table, Map<String,AttributeValue> key,
                          Map<String,AttributeValue> expects) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        // Each expects entry becomes an equality condition on that attribute, so the delete
        // happens only when every given value matches. A failed condition returns -1, like any
        // other error. Deleting a key that has no item, with no conditions, still returns 0.
        DeleteItemRequest request = new DeleteItemRequest(table,key);

        if (expects != null) {
            Iterator<Map.Entry<String,AttributeValue>> it;
            Map.Entry<String,AttributeValue> m;

            it = expects.entrySet().iterator();
            while (it.hasNext()) {
                m = it.next();

                request.addExpectedEntry(m.getKey(),
                        new ExpectedAttributeValue(m.getValue()));
            }
        }

        try {
            ddb.deleteItem(request);
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
            result = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
    *  Scans the UserAccounts table for items with matching user names and/or e-mail addresses,
    *  returning a list of matching user names.
    *
    * Returns:  0 if the scan succeeds,
    *          -1 if there's an error.
    */
    public static int scanForUserAndEmail(String userName, String email,
                          List<String> users, Map<String,AttributeValue> start) {
        // Reads one page per call. A start of null begins at the start of the table. Each page
        // covers at most 3000 items, or fewer if DynamoDB's page size cap is reached first.
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        List<String> atts = new ArrayList<String>();
        atts.add("UN");
        atts.add("CSN");
        atts.add("E");

        // Both search terms are lowercased once. Either one may be null to skip that test.
        if (userName != null) {
            userName = userName.toLowerCase();
        }

        if (email != null) {
            email = email.toLowerCase();
        }

        try {
            Map<String,AttributeValue> last;
            ScanResult scanResult;

            scanResult = ddb.scan(new ScanRequest()
                   .withTableName(DDBConstants.table("USER_ACCOUNTS"))
                   .withAttributesToGet(atts)
                   .withLimit(3000)
                   .withExclusiveStartKey(start));

            for (Map<String,AttributeValue> item : scanResult.getItems()) {
                AttributeValue value;
                boolean found = false;
                String item_username = null;
                String item_email = null;

                value = item.get("UN");
                if (value != null) {
                    item_username = value.getS();
                }

                // User names match on a case-insensitive substring: "egg" matches "MyEggs".
                if (userName != null && item_username != null && item_username.toLowerCase().contains(userName)) {
                    found = true;
                    value = item.get("CSN");
                    if (value != null) {
                        /* Prefer the CSN version of the user name.
                         */
                        users.add(value.getS());
                    } else {
                        users.add(item_username);
                    }
                }

                // Make sure not to add a duplicate entry.
                if (!found) {
                    if (email != null) {
                        value = item.get("E");

                        if (value != null) {
                            item_email = value.getS();
                        }

                        // E-mails must match the whole address, ignoring case, and an item counts
                        // only if it also has a UN.
                        if (email != null && item_email != null && item_email.toLowerCase().equals(email) && item_username != null) {
                            value = item.get("CSN");
                            if (value != null) {
                                users.add(value.getS());
                            } else {
                                users.add(item_username);
                            }
                        }
                    }
                }
            }

            last = scanResult.getLastEvaluatedKey();
            // Only a non-empty key is stored. Otherwise sLastKeyEvaluated keeps its current value.
            if (last != null && last.size() > 0) {
                sLastKeyEvaluated = last;
            }

        } catch (AmazonServiceException e) {
            // Only service errors are caught; other exceptions reach the caller.
            clientManager.wipeCredentialsOnAuthError(e);
            return -1;
        }
        return 0;
    }

    /* Scans the provided table, returning the items of the first page of
     * results in items.
     *
     * Returns:  0
     */
    public static int scanTableContents(String table, List<Map<String,AttributeValue>> items) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        // A service error leaves items as passed and still returns 0, the same result as an empty
        // table.
        ScanRequest request = new ScanRequest();
        request.setTableName(table);

        try {
            for (Map<String,AttributeValue> item : ddb.scan(request).getItems()) {
                items.add(item);
            }
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
        }
        return 0;
    }

    /* For testing.
     */
    public static void testFindInTopXUsers() {
        Map<String,AttributeValue> key = new HashMap<String,AttributeValue>();
        Map<String,AttributeValue> account;
        List<String> attribs = new ArrayList<String>();
        AttributeValue value;
        String userName;
        String avatarIcon;
        String hearts;

        value = new AttributeValue();
        value.withS("SampleUser");
        key.put("UN", value);
        attribs.add("AI");
        attribs.add("H");
        attribs.add("B1DB");

        // Reads the table named "Users" directly, without going through DDBConstants.table, and
        // asks only for AI, H and B1DB.
        account = findInTable("Users", key, attribs);

        userName = key.get("UN").getS();
        // A missing item or attribute prints "not found" instead of throwing.
        avatarIcon = account != null && account.get("AI") != null ? account.get("AI").getN() : "not found";
        hearts = account != null && account.get("H") != null ? account.get("H").getN() : "not found";
        System.out.println("userName: " + userName + ", avatar: " + avatarIcon + ", hearts: " + hearts);
    }

    /**
     * Walks every scan page and writes one line per item, as UTF-8 to output, or to the debug log
     * when output is null.
     */
    public static void testListTableContents(String table, OutputStream output) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        Map<String,AttributeValue> lastKeyEvaluated = null;

        try {
            ScanResult scanResult;
            ScanRequest scanRequest;
            String head = "Showing contents of table " + table + "\n";

            if (output != null) {
                output.write(head.getBytes("UTF-8"));
            } else {
                Log.d(TAG, head);
            }

            scanRequest = new ScanRequest();
            scanRequest.setTableName(table);

            do {
                // The first key is null, which scans from the beginning. The loop continues until
                // a page has no LastEvaluatedKey.
                scanRequest.setExclusiveStartKey(lastKeyEvaluated);
                scanResult = ddb.scan(scanRequest);

                for (Map<String,AttributeValue> item : scanResult.getItems()) {
                    String tmp = "Found item: " + item.toString() + "\n";
                    if (output != null) {
                        output.write(tmp.getBytes("UTF-8"));
                    } else {
                        Log.d(TAG, tmp);
                    }
                }

                lastKeyEvaluated = scanResult.getLastEvaluatedKey();
            } while (lastKeyEvaluated != null);
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* Collects the referral entries of the invited e-mails that are still
     * pending or were invited by this user, with avatar icon offsets removed
     * from the pending ones.
     */
    public static int updateGuestList(Map<String,AttributeValue> item,
            List<Map<String,AttributeValue>> results) {
        // Only reads the referral table: no entry is written, and a failed lookup is treated like
        // a missing address.
        Map<String,AttributeValue> emailkey = new HashMap<String,AttributeValue>();
        AttributeValue invitedValue;
        AttributeValue emailValue = new AttributeValue();
        List<String> emailsToInvite;
        String userName;

        invitedValue = item.get("INVITED");
        emailsToInvite = invitedValue.getSS();
        userName = item.get("UN").getS();

        emailkey.put("E", emailValue);

        for (String email : emailsToInvite) {
            String lcemail = email.toLowerCase();
            emailValue.withS(lcemail);
            Log.d(TAG, "updateGuestList : " + lcemail);
            Map<String,AttributeValue> account = findInTable(DDBConstants.table("ACCOUNT_REFERRAL"), emailkey, null);

            if (account != null && account.size() != 0) {
                // D separates the two kinds of entry: invitations carry the inviting request's
                // day, while addUserToReferralTable writes 0.
                int day = (int)Double.valueOf(account.get("D").getN()).doubleValue();
                if (day != 0) {
                    // Check if a different user invited the e-mail first.
                    if (!account.get("UN").getSS().contains(userName)) {
                        // Disregard - another user invited this e-mail already.
                        Log.d(TAG, "  -> Invited by a different user");
                        continue;
                    }
                } else {
                    // The icons are normalised into a number set. A single number becomes a
                    // one-element list, and a missing or empty set becomes an empty list.
                    AttributeValue val = account.get("AI");
                    List<String> ns;
                    if (val.getN() != null) {
                        ns = new ArrayList<String>();
                        ns.add(val.getN());
                    } else if (val.getNS() == null || val.getNS().size() <= 0) {
                        // No avatar icons recorded.
                        ns = new ArrayList<String>();
                    } else {
                        ns = val.getNS();
                    }
                    // Remove the position offset from all icons in the avatar icon set.
                    for (int i = 0; i < ns.size(); i++) {
                        int icon = (int)Double.valueOf(ns.get(i)).doubleValue();
                        // Stripping leaves only the part below 1000: 3007 becomes 7 and 2000
                        // becomes 0. Values of 1000 or less are unchanged.
                        if (icon > 1000) {
                            ns.set(i, Integer.toString(icon - ((icon / 1000) * 1000)));
                        }
                    }
                    // Clearing N leaves only NS set on this value in the returned map.
                    val.setN(null);
                    val.setNS(ns);
                }
            } else {
                // Not in the DB - ignore.
                Log.d(TAG, "  -> Not in DB");
                continue;
            }

            // Log the added e-mail.
            Log.d(TAG, "  -> Valid e-mail; adding to results");
            results.add(account);
        }

        return 0;
    }

    /**
     * Applies the attribute updates to the item with key and returns the attributes selected by
     * returnValues. No exception is caught, so callers must handle DynamoDB errors themselves.
     */
    public static Map<String,AttributeValue> updateInTable(String table,
                      Map<String,AttributeValue> key,
                      Map<String,AttributeValueUpdate> updates,
                      ReturnValue returnValues) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        UpdateItemRequest updateRequest;
        UpdateItemResult updateResult;

        updateRequest = new UpdateItemRequest()
               .withTableName(table)
               .withKey(key)
               .withAttributeUpdates(updates)
               .withReturnValues(returnValues);
        updateResult = ddb.updateItem(updateRequest);
        return updateResult.getAttributes();
    }

    /* Returns:
     *    -202 if the target user is not found,
     *    -301 if the user's referral entry is not found,
     *      0 on success,
     *     -3 if an update failed or on any other exception.
     */
    public static int updateUserSharedData(Map<String,AttributeValue> item) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = 0;
        long today;
        String attrName;
        Map<String,AttributeValue> lookupKey;
        Map<String,AttributeValue> userValues;
        AttributeValue value;

        try {
            // Whole days since the epoch, computed by integer division as in addUserAccount.
            today = System.currentTimeMillis() / 1000 / 60 / 60 / 24;

            lookupKey = new HashMap<String,AttributeValue>();
            lookupKey.put("UN", item.get("UN"));
            // The hearts-table lookup uses UN as given. A failed lookup also returns null and is
            // reported as RESULT_PROFILE_NOT_FOUND.
            userValues = findInTable(DDBConstants.table("USERS_AND_HEARTS"), lookupKey, null);
            if (userValues == null) {
                result = DDBConstants.RESULT_PROFILE_NOT_FOUND;
                throw new Exception("User for update not found in database.");
            }

            // Both update maps are built in one pass: updatedTableEntries for the users table and
            // hbTableEntries for the hearts table.
            Map<String,AttributeValueUpdate> updatedTableEntries =
                    new HashMap<String,AttributeValueUpdate>();
            Map<String,AttributeValueUpdate> hbTableEntries =
                    new HashMap<String,AttributeValueUpdate>();
            AttributeValueUpdate valUpdate;
            AttributeValueUpdate delUpdate;

            lookupKey.clear();
            lookupKey.put("UN", item.get("UN"));

            // One DELETE update object is shared by every removed attribute. It carries no value,
            // so a single instance serves all of them.
            delUpdate = new AttributeValueUpdate()
                    .withAction("DELETE");

            /* Check through each bucket for added or removed eggs.
             */
            for (int i = 0; i < DDBConstants.maxNumBaskets; i++) {
                attrName = lookupAttrBasketEggFileName[i + 1];
                value = item.get(attrName);
                // A basket is judged by its egg file name: if the request lacks it, the basket is
                // removed; if the request has it, the basket is written.
                if (value == null) {
                    // The bucket should be removed if it was stored.
                    value = userValues.get(attrName);
                    // Only baskets that were stored before are deleted, each with its attributes
                    // in both tables: EID and EN in both, DB in the users table, and EI, H and D
                    // in the hearts table.
                    if (value != null) {
                        updatedTableEntries.put(attrName, delUpdate);
                        hbTableEntries.put(attrName, delUpdate);

                        attrName = lookupAttrBasketEggName[i + 1];
                        updatedTableEntries.put(attrName, delUpdate);
                        hbTableEntries.put(attrName, delUpdate);

                        attrName = lookupAttrBasket[i + 1];
                        updatedTableEntries.put(attrName, delUpdate);

                        attrName = lookupAttrBasketEggTypeIcon[i + 1];
                        hbTableEntries.put(attrName, delUpdate);
                        attrName = lookupAttrBasketHearts[i + 1];
                        hbTableEntries.put(attrName, delUpdate);
                        attrName = lookupAttrBasketFirstWrite[i + 1];
                        hbTableEntries.put(attrName, delUpdate);
                    }
                } else {
                    // A basket present in the request puts EID and EN in both tables, DB in the
                    // users table and EI in the hearts table, each value taken from the request.
                    valUpdate = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(value);
                    updatedTableEntries.put(attrName, valUpdate);
                    hbTableEntries.put(attrName, valUpdate);

                    attrName = lookupAttrBasketEggName[i + 1];
                    value = item.get(attrName);
                    valUpdate = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(value);
                    updatedTableEntries.put(attrName, valUpdate);
                    hbTableEntries.put(attrName, valUpdate);

                    attrName = lookupAttrBasket[i + 1];
                    value = item.get(attrName);
                    valUpdate = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(value);
                    updatedTableEntries.put(attrName, valUpdate);

                    attrName = lookupAttrBasketEggTypeIcon[i + 1];
                    value = item.get(attrName);
                    valUpdate = new AttributeValueUpdate()
                            .withAction("PUT")
                            .withValue(value);
                    hbTableEntries.put(attrName, valUpdate);

                    attrName = lookupAttrBasketHearts[i + 1];
                    value = userValues.get(attrName);
                    // Hearts and first-write day are written only when the stored entry lacks
                    // them, so an existing count and start day survive the update. A new basket
                    // starts with 0 hearts and today.
                    if (value == null) {
                        value = new AttributeValue().withN("0");
                        valUpdate = new AttributeValueUpdate()
                                .withAction("PUT")
                                .withValue(value);
                        hbTableEntries.put(attrName, valUpdate);
                    }

                    attrName = lookupAttrBasketFirstWrite[i + 1];
                    value = userValues.get(attrName);
                    if (value == null) {
                        value = new AttributeValue().withN(String.valueOf(today));
                        valUpdate = new AttributeValueUpdate()
                                .withAction("PUT")
                                .withValue(value);
                        hbTableEntries.put(attrName, valUpdate);
                    }
                }
            }

            // UDB and CV always go to the users table. AI goes to the hearts table only when
            // given, and D, the day of this update, always goes to the hearts table.
            value = item.get("UDB");
            valUpdate = new AttributeValueUpdate()
                    .withAction("PUT")
                    .withValue(value);
            updatedTableEntries.put("UDB", valUpdate);

            value = item.get("CV");
            valUpdate = new AttributeValueUpdate()
                    .withAction("PUT")
                    .withValue(value);
            updatedTableEntries.put("CV", valUpdate);

            value = item.get("AI");
            if (value != null) {
                valUpdate = new AttributeValueUpdate()
                        .withAction("PUT")
                        .withValue(value);
                hbTableEntries.put("AI", valUpdate);
            }

            value = new AttributeValue().withN(String.valueOf(today));
            valUpdate = new AttributeValueUpdate()
                    .withAction("PUT")
                    .withValue(value);
            hbTableEntries.put("D", valUpdate);

            /* Make this update to the users table.
             */
            UpdateItemRequest updateRequest = new UpdateItemRequest()
                    .withTableName(DDBConstants.table("USERS"))
                    .withKey(lookupKey)
                    .withAttributeUpdates(updatedTableEntries)
                    .withReturnValues(ReturnValue.ALL_NEW);
            UpdateItemResult updateResult = ddb.updateItem(updateRequest);
            // A missing reply sets RESULT_INVALID_PARAMETER, but the hearts update still runs.
            if (updateResult.getAttributes() == null) {
                result = DDBConstants.RESULT_INVALID_PARAMETER;
            }

            /* Make this update to the hearts/custom data table.
             */
            updateRequest = new UpdateItemRequest()
                    .withTableName(DDBConstants.table("USERS_AND_HEARTS"))
                    .withKey(lookupKey)
                    .withAttributeUpdates(hbTableEntries)
                    .withReturnValues(ReturnValue.ALL_NEW);
            updateResult = ddb.updateItem(updateRequest);
            if (updateResult.getAttributes() == null) {
                result = DDBConstants.RESULT_INVALID_PARAMETER;
            }

            /* Update the referral table changing the user-specific icon to
             * reflect the new icon.
             */

            lookupKey.clear();
            // The referral entry is reached through the credentials table: the lowercased UN gives
            // the account's E, and the lowercased E is the key of the referral table.
            value = item.get("UN");
            String userName = value.getS();
            value = new AttributeValue().withS(value.getS().toLowerCase());
            lookupKey.put("UN", value);
            Map<String,AttributeValue> userAccount = findInTable(DDBConstants.table("USER_ACCOUNTS"), lookupKey, null);
            // Without a credentials entry, the referral step is skipped and result is left as it
            // is.
            if (userAccount != null && userAccount.size() > 0) {
                lookupKey.clear();
                updatedTableEntries.clear();
                value = userAccount.get("E");
                value = new AttributeValue().withS(value.getS().toLowerCase());
                lookupKey.put("E",value);

                userAccount = findInTable(DDBConstants.table("ACCOUNT_REFERRAL"), lookupKey, null);

                if (userAccount != null) {
                    AttributeValue userNames;
                    AttributeValue avatarIcons;
                    boolean update = false;
                    userNames = userAccount.get("UN");
                    avatarIcons = userAccount.get("AI");

                    // A single-number AI is replaced by one default icon per name, each with its
                    // position offset. With two names this gives ["1001","2001"], and the single
                    // stored value is not kept.
                    if (avatarIcons.getN() != null) {
                        /* Convert to a list value.
                         */
                        ArrayList<String> newValue =
                                new ArrayList<String>();

                        for (int i = 0; i < userNames.getSS().size(); i++) {
                            newValue.add(Integer.toString(((i + 1) * 1000) + 1));
                        }

                        avatarIcons.setN(null);
                        avatarIcons.setNS(newValue);
                        update = true;
                    }

                    // The new icon is written at every position whose name equals this user
                    // exactly, but only where the old value carries that position's offset. At
                    // index 1, 2005 with a new AI of 9 becomes 2009, while an icon of 5 without an
                    // offset is left as it is.
                    if (item.get("AI") != null) {
                        int newAvatar = (int)Double.parseDouble(item.get("AI").getN());

                        for (int i = 0; i < userNames.getSS().size(); i++) {
                            if (userNames.getSS().get(i).equals(userName)) {
                                // Names and icons are matched by index, and Integer.parseInt
                                // requires plain integers in the icon set.
                                int oldAvatar = Integer.parseInt(avatarIcons.getNS().get(i));
                                if (oldAvatar / 1000 == i + 1) {
                                    int newVal = ((i + 1) * 1000) + newAvatar;
                                    update = update || oldAvatar != newVal;
                                    avatarIcons.getNS().set(i, Integer.toString(newVal));
                                }
                            }
                        }
                    }

                    // update is true when the conversion to a set ran or an icon changed. In
                    // either case the whole icon set is written back with PUT.
                    if (update) {
                        valUpdate = new AttributeValueUpdate()
                                .withAction("PUT")
                                .withValue(avatarIcons);
                        updatedTableEntries.put("AI", valUpdate);
                        updateRequest = new UpdateItemRequest()
                                .withTableName(DDBConstants.table("ACCOUNT_REFERRAL"))
                                .withKey(lookupKey)
                                .withAttributeUpdates(updatedTableEntries)
                                .withReturnValues(ReturnValue.ALL_NEW);
                        updateResult = ddb.updateItem(updateRequest);
                        if (updateResult.getAttributes() == null) {
                            result = DDBConstants.RESULT_INVALID_PARAMETER;
                        }
                    }
                } else {
                    // A credentials entry without a referral entry gives RESULT_DATA_MISSING, but
                    // the two table updates above have already been written.
                    result = DDBConstants.RESULT_DATA_MISSING;
                }
            }
        } catch (AmazonServiceException e) {
            // Any service error, including one between updates, gives RESULT_INVALID_PARAMETER.
            // Updates already written stay in place.
            clientManager.wipeCredentialsOnAuthError(e);
            result = DDBConstants.RESULT_INVALID_PARAMETER;
        } catch (Exception ex) {
            // Keeps RESULT_PROFILE_NOT_FOUND or a code set by an earlier step. Any other
            // exception, such as one from a missing UN, becomes RESULT_INVALID_PARAMETER.
            if (result == 0) {
                result = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        }
        return result;
    }

    /* Puts a new customer-item code into the rewards table, active and not yet
     * redeemed, with the item amounts the request carries.
     * Returns -506 if the code already exists, -106 if the write fails, 0 on success.
     */
    public static int uploadCode(Map<String,AttributeValue> item) {
        AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
        AmazonDynamoDBClient ddb = clientManager.ddb();
        int result = DDBConstants.RESULT_SUCCESS;
        Map<String,AttributeValue> reward = new HashMap<String,AttributeValue>();
        // The nine optional amounts are copied only when present in the request. The code starts
        // active with redeemed at 0, which is the state redeemCode requires.
        String[] amounts = { DDBConstants.attrCodeCoins, DDBConstants.attrCodeFood,
                DDBConstants.attrCodeHygene, DDBConstants.attrCodeCharms, DDBConstants.attrCodeMedicine,
                DDBConstants.attrCodeEggBaby, DDBConstants.attrCodeIAP, DDBConstants.attrCodeBooks,
                DDBConstants.attrCodeClothes };

        reward.put(DDBConstants.keyCustomerItemCode, item.get(DDBConstants.keyCustomerItemCode));
        reward.put(DDBConstants.attrCodeActive, new AttributeValue().withN("1"));
        reward.put(DDBConstants.attrCodeRedeemed, new AttributeValue().withN("0"));
        for (String amount : amounts) {
            AttributeValue value = item.get(amount);
            if (value != null) {
                reward.put(amount, value);
            }
        }

        // Expecting the key attribute not to exist makes the put fail instead of replacing an
        // existing code.
        Map<String,ExpectedAttributeValue> expects = new HashMap<String,ExpectedAttributeValue>();
        expects.put(DDBConstants.keyCustomerItemCode, new ExpectedAttributeValue().withExists(false));

        try {
            ddb.putItem(new PutItemRequest().withTableName(DDBConstants.table("REWARDS"))
                    .withItem(reward).withExpected(expects));
        } catch (ConditionalCheckFailedException e) {
            // ConditionalCheckFailedException is caught before its AmazonServiceException
            // supertype, so an existing code is not reported as a write error.
            result = DDBConstants.RESULT_CUSTOMER_ITEM_CODE_ALREADY_EXISTS;
        } catch (AmazonServiceException e) {
            clientManager.wipeCredentialsOnAuthError(e);
            result = DDBConstants.RESULT_REWARDS_TABLE_WRITE_ERROR;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = DDBConstants.RESULT_REWARDS_TABLE_WRITE_ERROR;
        }
        return result;
    }
}
