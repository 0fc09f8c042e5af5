/*
 * Central constants for code that reads and writes DynamoDB tables: table names, result codes,
 * request names and attribute names. Table names are resolved by logical key through table(),
 * which reads whichever map TABLES currently points to. useLiveTables() and useStagingTables()
 * switch that pointer between the bare names and the same names prefixed with "Stage_". If neither
 * switch was called before the first lookup, table() selects the live map itself. The remaining
 * constants are plain shared values with no behaviour attached.
 */
package com.brarilio.aws;

import java.util.HashMap;
import java.util.Map;

public class DDBConstants {
	// amazon DynamoDB table handles to use
	private static final String TABLE_ACCOUNT_REFERRAL = "AccountReferral";
	private static final String TABLE_EGGVERSE_EVENTS = "EggverseEvents";
	private static final String TABLE_RANDOM_EGGS = "RandomXEggs";
	private static final String TABLE_REWARDS = "Rewards";
	private static final String TABLE_EB2_REWARDS = "EB2Rewards";
	private static final String TABLE_SERVICE_STATUS = "ServiceStatus";
	private static final String TABLE_TOP_LISTS = "TopXLists";
	private static final String TABLE_TOP_USERS = "TopXUsers";
	private static final String TABLE_USER_ACCOUNTS = "UserAccounts";
	private static final String TABLE_USERS = "Users";
	private static final String TABLE_USERS_AND_HEARTS = "UsersAndHearts";

	// amazon DynamoDB LIVE table handles
	private static Map<String, String> LIVE_TABLES = new HashMap<String, String>() {
		{
			// Both maps hold the same eleven logical keys, so switching between live and staging
			// never changes the key a caller passes; only the physical name returned differs.
			put("ACCOUNT_REFERRAL", TABLE_ACCOUNT_REFERRAL);
			put("EGGVERSE_EVENTS", TABLE_EGGVERSE_EVENTS);
			put("RANDOM_EGGS", TABLE_RANDOM_EGGS);
			put("REWARDS", TABLE_REWARDS);
			put("EB2_REWARDS", TABLE_EB2_REWARDS);
			put("SERVICE_STATUS", TABLE_SERVICE_STATUS);
			put("TOP_LISTS", TABLE_TOP_LISTS);
			put("TOP_USERS", TABLE_TOP_USERS);
			put("USER_ACCOUNTS", TABLE_USER_ACCOUNTS);
			put("USERS", TABLE_USERS);
			put("USERS_AND_HEARTS", TABLE_USERS_AND_HEARTS);
		}
	};

	// amazon DynamoDB STAGING table handles
	private static Map<String, String> STAGE_TABLES = new HashMap<String, String>() {
		{
			// Each staging name is the live name with a "Stage_" prefix; for example, key USERS
			// resolves to "Stage_Users" here and to "Users" in the live map.
			put("ACCOUNT_REFERRAL", "Stage_" + TABLE_ACCOUNT_REFERRAL);
			put("EGGVERSE_EVENTS", "Stage_" + TABLE_EGGVERSE_EVENTS);
			put("RANDOM_EGGS", "Stage_" + TABLE_RANDOM_EGGS);
			put("REWARDS", "Stage_" + TABLE_REWARDS);
			put("EB2_REWARDS", "Stage_" + TABLE_EB2_REWARDS);
			put("SERVICE_STATUS", "Stage_" + TABLE_SERVICE_STATUS);
			put("TOP_LISTS", "Stage_" + TABLE_TOP_LISTS);
			put("TOP_USERS", "Stage_" + TABLE_TOP_USERS);
			put("USER_ACCOUNTS", "Stage_" + TABLE_USER_ACCOUNTS);
			put("USERS", "Stage_" + TABLE_USERS);
			put("USERS_AND_HEARTS", "Stage_" + TABLE_USERS_AND_HEARTS);
		}
	};

	// amazon DynamoDB currently used table handles
	public static Map<String, String> TABLES = null;

	// retrieve specified table from TABLES using key
	public static String table(final String key) {
		// Lazy default: a lookup made before either switch method runs selects the live tables, so
		// TABLES is not null when it is read below.
		if (TABLES == null) {
			useLiveTables();
		}
		// The lookup uses a logical key such as "TOP_LISTS"; a key outside the eleven defined ones
		// gets null back from the map.
		final String table = TABLES.get(key);
		// The assertion is checked only when the JVM runs with assertions enabled; without them an
		// unknown key makes this method return null.
		assert table != null;
		return table;
	}

	// switch to use live tables
	public static void useLiveTables() {
		// Assigns the shared map reference instead of copying it, so every later table() call in
		// the process sees live names until another switch.
		TABLES = LIVE_TABLES;
	}

	// switch to use staging tables
	public static void useStagingTables() {
		// Can be called at any point; lookups made after it return the prefixed staging names, and
		// lookups made earlier are unaffected.
		TABLES = STAGE_TABLES;
	}

	public static final int EGGVERSE_DATA_FORMAT_VERSION = 15;

	// service name handles
	public static final String SERVICE_NAME_EGGLAUNCHGOOGLE = "EgglaunchGoogle";
	public static final String SERVICE_NAME_EGGLAUNCH = "Egglaunch";
	public static final String SERVICE_NAME_WEBSTORE = "Webstore";
	public static final String SERVICE_NAME_EGGVERSE = "Eggverse";

	// service status handles
	public static final int SERVICE_STATUS_RUNNING = 0;
	/**
	 * Maintenance has the same value, -1, as RESULT_UNAVAILABLE_MAINTENANCE below, while running
	 * has the same value, 0, as RESULT_SUCCESS.
	 */
	public static final int SERVICE_STATUS_MAINTENANCE = -1;

	// function return result codes
	public static final int RESULT_SUCCESS = 0;
	/**
	 * Codes 0 through 2 are the only non-negative results in this class; every other result code
	 * is negative.
	 */
	public static final int RESULT_CHECK_PROGRESS = 1;
	public static final int RESULT_IN_PROGRESS = 2;
	public static final int RESULT_UNAVAILABLE_MAINTENANCE = -1;
	public static final int RESULT_UNAVAILABLE_UNREACHABLE = -2;
	public static final int RESULT_INVALID_PARAMETER = -3;
	public static final int RESULT_INVALID_INITIALIZATION = -4;
	public static final int RESULT_INCOMPATIBLE_VERSION = -5;
	public static final int RESULT_FLOOD_PROTECTION = -6;
	public static final int RESULT_FIND_INCOMPLETE = -7;
	public static final int RESULT_AUTH_UNREACHABLE = -8;
	public static final int RESULT_AUTH_UNAUTHORIZED = -9;
	/**
	 * The negative codes are grouped by hundreds: -1 to -9 general, -101 to -106 registration and
	 * write errors, -201 to -203 lookups, -301 data, -401 to -408 missing table data, and -501
	 * onward for redemption codes.
	 */
	public static final int RESULT_EMAIL_ALREADY_IN_USE = -101;
	public static final int RESULT_PROFILE_ALREADY_IN_USE = -102;
	public static final int RESULT_USER_ACCOUNTS_TABLE_WRITE_ERROR = -103;
	public static final int RESULT_USERS_TABLE_WRITE_ERROR = -104;
	public static final int RESULT_USERS_AND_HEARTS_TABLE_WRITE_ERROR = -105;
	public static final int RESULT_REWARDS_TABLE_WRITE_ERROR = -106;
	public static final int RESULT_EMAIL_NOT_FOUND = -201;
	public static final int RESULT_PROFILE_NOT_FOUND = -202;
	public static final int RESULT_PROFILE_DATA_ERROR = -203;
	public static final int RESULT_DATA_MISSING = -301;
	public static final int RESULT_TOP_USERS_MISSING = -401;
	public static final int RESULT_RANDOM_EGGS_MISSING = -402;
	public static final int RESULT_TOP_LISTS_MISSING = -403;
	public static final int RESULT_USERS_MISSING = -404;
	public static final int RESULT_USERS_AND_HEARTS_MISSING = -405;
	public static final int RESULT_USER_ACCOUNTS_MISSING = -406;
	public static final int RESULT_ACCOUNT_REFERRAL_MISSING = -407;
	public static final int RESULT_SERVICE_STATUS_MISSING = -408;

	// Customer-item redemption code status
	public static final int RESULT_CUSTOMER_ITEM_CODE_INVALID = -501;
	public static final int RESULT_CUSTOMER_ITEM_CODE_INACTIVE = -502;
	public static final int RESULT_CUSTOMER_ITEM_CODE_REDEEMED = -503;
	/**
	 * The values -504 and -505 are not defined here, so numbering in this group is not contiguous
	 * and -506 directly follows -503.
	 */
	public static final int RESULT_CUSTOMER_ITEM_CODE_ALREADY_EXISTS = -506;

	// egglaunchgoogle request handles
	public static final String REQUEST_INVALID = "invalid";
	/**
	 * Every request value is a lowercase token with no spaces or separators, such as "finduser"
	 * for REQUEST_FIND_USER.
	 */
	public static final String REQUEST_CONFIGURE = "configure";
	public static final String REQUEST_REGISTER = "register";
	public static final String REQUEST_FIND_USER = "finduser";
	public static final String REQUEST_TOP_USER = "topuser";
	public static final String REQUEST_TOP_EGG = "topegg";
	public static final String REQUEST_RANDOM_EGG = "randomegg";
	public static final String REQUEST_HEART_EGG = "heartegg";
	public static final String REQUEST_TRICK_OR_TREAT = "trickortreat";
	public static final String REQUEST_TOP_LISTS = "toplists";
	public static final String REQUEST_UPDATE_GUEST_LIST = "updateguests";
	public static final String REQUEST_SHARE = "share";
	public static final String REQUEST_VISIT = "visit";
	public static final String REQUEST_INVITE = "invite";
	public static final String REQUEST_CHECK_EGGLAUNCH = "checkegglaunch";
	public static final String REQUEST_CHECK_WEBSTORE = "checkwebstore";
	public static final String REQUEST_UPLOAD_CODE = "uploadcode";
	public static final String REQUEST_REDEEM_CODE = "redeemcode";

	// Eggverse event handling
	public static final String REQUEST_SEND_EVENT = "sendevent";
	/**
	 * The event requests use the same REQUEST_ prefix and lowercase style as the requests above,
	 * so the two groups share one namespace of strings.
	 */
	public static final String REQUEST_COUNT_EVENTS = "countevents";
	public static final String REQUEST_QUERY_EVENTS = "queryevents";
	public static final String REQUEST_REMOVE_EVENTS = "removeevents";
	public static final String EVENT_FIELD_REQUEST = "request";
	public static final String EVENT_FIELD_RESULT_CODE = "resultcode";
	public static final String EVENT_FIELD_RESULT_AVAILABLE = "resultavail";
	public static final String EVENT_FIELD_RESULT_CAN_CONTINUE = "cancontinue";
	public static final String EVENT_FIELD_RESULT_DATA = "resultdata";

	// constants for xxxEggs table
	public static final int maxNumBaskets = 18;
	/**
	 * maxNumBaskets equals the count of fixed basket names below, attrBasket01 through
	 * attrBasket18.
	 */
	public static final int maxNumEggVisuals = 64;

	// EggLaunch API constants
	public static final String attrContinueScan = "continueScan";
	public static final String attrEggLaunchPlatform = "platform";

	// amazon DynamoDB table's hash attribute handles
	public static final String attrLastWrite = "D";

	// hash attribute handles for accountReferral table
	public static final String attrInvited = "INVITED";
	public static final String attrInvitee = "INVITEE"; // friend id or profile
    // name

	// amazon DynamoDB table's range key attribute value handles
	public static final String attrReferralSentDate = "D";
	/**
	 * attrReferralSentDate has the same value, "D", as attrLastWrite, so both name the same
	 * attribute wherever they are used on one item.
	 */
	public static final String attrExpiry = "EXPIRY"; // expiry date of
				// referral

	// global attribute name used in DynamoDB tables
	public static final String attrUserEmail = "E";

	// attribute names for egg and basket columns
	public static final String attrAvatarIcon = "AI";
	public static final String attrCaseSensitiveName = "CSN";
	public static final String attrServiceStatus = "SS";
	public static final String attrBasketId = "B";
	/**
	 * The format strings take a basket number through String.format; for example, attrBasketFormat
	 * with 3 gives "B3DB", the same text as attrBasket03.
	 */
	public static final String attrBasketEggTypeIconFormat = "B%dEI";
	/**
	 * With basket 12 the six formats give "B12EI", "B12EID", "B12EN", "B12DB", "B12D" and "B12H".
	 */
	public static final String attrBasketEggFileNameFormat = "B%dEID";
	public static final String attrBasketEggNameFormat = "B%dEN";
	public static final String attrBasketFormat = "B%dDB";
	public static final String attrBasketFirstWriteFormat = "B%dD";
	public static final String attrBasketHeartsFormat = "B%dH";
	/**
	 * The fixed names use no zero padding in their values even though the constant names do, so
	 * attrBasket01 is "B1DB" and not "B01DB".
	 */
	public static final String attrBasket01 = "B1DB";
	public static final String attrBasket02 = "B2DB";
	public static final String attrBasket03 = "B3DB";
	public static final String attrBasket04 = "B4DB";
	public static final String attrBasket05 = "B5DB";
	public static final String attrBasket06 = "B6DB";
	public static final String attrBasket07 = "B7DB";
	public static final String attrBasket08 = "B8DB";
	public static final String attrBasket09 = "B9DB";
	public static final String attrBasket10 = "B10DB";
	public static final String attrBasket11 = "B11DB";
	public static final String attrBasket12 = "B12DB";
	public static final String attrBasket13 = "B13DB";
	public static final String attrBasket14 = "B14DB";
	public static final String attrBasket15 = "B15DB";
	public static final String attrBasket16 = "B16DB";
	public static final String attrBasket17 = "B17DB";
	public static final String attrBasket18 = "B18DB";
	public static final String attrPassword = "P";
	public static final String attrSharedData = "UDB"; // "shared"
						// "user"
						// data
						// base
    public static final String attrSnapshot = "sharedData";
	/**
	 * attrSendingUser ("SU") and keyRecipientUser ("RU") below name the two sides of an exchange
	 * between users.
	 */
	public static final String attrSendingUser = "SU";
	public static final String attrTrickOrTreat = "TT";
	public static final String attrHearts = "H";
	public static final String attrHeartsUpdate = "HU";
	public static final String attrClientVersion = "CV";
	public static final String attrMarketingEmails = "ME";

	// amazon DynamoDB keys and attributes for TopXLists
	public static final String keyListValue = "Lists";
	public static final String keyListName = "LID";

	// amazon DynamoDB keys and attributes for RandomXEggs
	public static final String keyRandomId = "RID"; // Randomly-generated id

	// amazon DynamoDB keys and attributes for EggverseEvents and Egglaunch
    // event
	// querying
	public static final String keyServiceName = "SN";
	public static final String keyTimestamp = "TS";
	public static final String keyUserName = "UN"; // Username
	/**
	 * The event id and its two parameters are separate attributes, "EID", "EP1" and "EP2", stored
	 * next to the service, timestamp and user keys.
	 */
	public static final String attrEventId = "EID";
	public static final String attrEventParam1 = "EP1";
	public static final String attrEventParam2 = "EP2";
	public static final String keyRecipientUser = "RU"; // "Recipient" user
			// name for
			// events

	// amazon DynamoDB attributes for customer-item codes
	public static final String keyCustomerItemCode = "CIC"; // Customer-item
	// codes
	public static final String attrCodeActive = "active"; // whether the
				// code is
				// active
	public static final String attrCodeRedeemed = "redeemed"; // whether the
					// code has
					// been
					// redeemed
	public static final String attrCodeCoins = "coins"; // Coins item
		// code
	public static final String attrCodeFood = "food"; // Food item code
	public static final String attrCodeHygene = "hygene"; // Hygene item
			// code
	public static final String attrCodeCharms = "charms"; // Charm item
		// code
	public static final String attrCodeMedicine = "medicine"; // Medicine
		// item
		// code
	public static final String attrCodeEggBaby = "eggbaby"; // Egg baby
		// item
		// code
	public static final String attrCodeIAP = "iap"; // IAP item
		// code
	public static final String attrCodeBooks = "books"; // Book item code
	/**
	 * The item-category attribute names are whole lowercase words, unlike the one- to three-letter
	 * names used for the user and basket attributes above.
	 */
	public static final String attrCodeClothes = "clothes"; // Clothes item
			// code
}
