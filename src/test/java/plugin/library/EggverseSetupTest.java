/*
 * Drives the plug-in's account and server-setup functions from Lua in a host started afresh for
 * each test, then reads rows straight from the database through DDBManager to see what each call
 * wrote. Requests finish asynchronously: REG's reg helper calls eggverseRegister, keeps the result
 * table read right away and then waits for the final one, so a test can check both. The staging
 * and embedded-credential tests change process-wide settings and restore them in finally blocks,
 * so later tests start on live tables and vending-machine credentials.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brarilio.aws.DDBConstants;
import com.brarilio.aws.DDBManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.luaj.vm2.Varargs;

public class EggverseSetupTest extends LuaTestBase {
	/** Registers UN with shared data (a standard and an enchanted house, one egg) and waits. */
	static final String REG = "local function h(i, t, e) local r = {} for s = 1, 6 do r[s] = {type = 0, perst = 0} end "
			+ "return {_id = i, housetype = t, backyard = {r}, goldenBaskets = {0, 1}, eggs = {e or {}, {}, {}, {}, {}, {}}} end "
			+ "local function reg(un) lib.eggverseRegister{UN = un, E = 'Mail@Example.com', P = 'pw', AI = 1, CV = 99, "
			+ "sharedData = {_id = 'u1', houses = {h('h1', 1, {_id = 'e1', eggtype = 2, typeicon = 2, name = 'Sp', slot = 1, "
			+ "clean1 = 1, clean2 = 2, clean3 = 3, clean4 = 4, energy = 5, food = 6, mood = 7, hp = 8, "
			+ "visuals = {{1, 2, 3, 4, 0.5, 6}}}), h('h2', 2)}}} "
			+ "local p = lib.eggverseGetLastResultData() return p, wait() end ";

	/**
	 * Looks a row up by one key attribute; the tests take a null result to mean no row was
	 * written, as in the staging and maintenance checks.
	 */
	static Map<String, AttributeValue> row(String table, String key, String value) {
		Map<String, AttributeValue> k = new HashMap<>();
		k.put(key, new AttributeValue(value));
		return DDBManager.findInTable(table, k, null);
	}

	@Test
	public void registerWritesTheAccountWithTheClientVersionOnce() {
		// Argument handling comes first: a table without CV gives -301, CV = 0 and a bare number
		// both give -3, and CV = 15 is accepted with 0. The second reg differs from the first only
		// in letter case.
		Varargs r = lua(REG + "local e1, e2, e3 = lib.eggverseSetClientVersion{X = 1}, lib.eggverseSetClientVersion{CV = 0}, "
				+ "lib.eggverseSetClientVersion(5) local ok = lib.eggverseSetClientVersion{CV = 15} "
				+ "local p, a = reg('NewPlayer') local _, b = reg('NEWPLAYER') "
				+ "return e1, e2, e3, ok, p.resultcode, p.request, a.resultcode, a.request, b.resultcode");
		assertEquals(-301, r.arg(1).toint());
		assertEquals(-3, r.arg(2).toint());
		assertEquals(-3, r.arg(3).toint());
		assertEquals(0, r.arg(4).toint());
		// 2 is the in-progress code, because p was read as soon as eggverseRegister returned and
		// before wait().
		assertEquals(2, r.arg(5).toint());
		assertEquals("register", r.arg(6).tojstring());
		assertEquals(0, r.arg(7).toint());
		assertEquals("register", r.arg(8).tojstring());
		// -102 for 'NEWPLAYER' shows the name check ignores case, matching the lower-cased
		// UserAccounts key below; the account is written once.
		assertEquals(-102, r.arg(9).toint());
		// UserAccounts is keyed by the lower-cased name, while CSN keeps the name as typed.
		assertEquals("NewPlayer", row("UserAccounts", "UN", "newplayer").get("CSN").getS());
		// REG passes CV = 99 to eggverseRegister, yet the row holds 15, so the version set earlier
		// through eggverseSetClientVersion is the one stored.
		assertEquals("15", row("Users", "UN", "NewPlayer").get("CV").getN());
		assertNotNull(row("Users", "UN", "NewPlayer").get("UDB"));
		assertEquals("0", row("UsersAndHearts", "UN", "NewPlayer").get("H").getN());
		assertEquals("[NewPlayer]", row("AccountReferral", "E", "mail@example.com").get("UN").getSS().toString());
	}

	@Test
	public void stagingServerTakesTheRegister() {
		try {
			// With staging on, the register lands in the Stage_ tables and leaves the live ones
			// untouched; a string argument is refused with -3.
			Varargs r = lua(REG + "local a = lib.eggverseSetUsingStagingServer(true) local _, b = reg('StagePlayer') "
					+ "return a, b.resultcode, lib.eggverseSetUsingStagingServer('no')");
			assertEquals(0, r.arg(1).toint());
			assertEquals(0, r.arg(2).toint());
			assertEquals(-3, r.arg(3).toint());
			assertNotNull(row("Stage_UserAccounts", "UN", "stageplayer"));
			assertNotNull(row("Stage_Users", "UN", "StagePlayer"));
			assertNull(row("UserAccounts", "UN", "stageplayer"));
			assertNull(row("Users", "UN", "StagePlayer"));
			// Turning staging off from a second chunk maps the logical table name back to the live
			// one.
			assertEquals(0, lua("return lib.eggverseSetUsingStagingServer(false)").arg1().toint());
			assertEquals("UserAccounts", DDBConstants.table("USER_ACCOUNTS"));
		} finally {
			// DDBConstants keeps the table choice in static state, so it is reset even when an
			// assertion fails; otherwise later tests would read the staging tables.
			DDBConstants.useLiveTables();
		}
	}

	@Test
	public void embeddedCredentialsSignTheRequests() {
		// The embedded key pair comes from these properties, and its key id is easy to tell apart
		// in the server's record of the last signing key.
		System.setProperty("eggverse.access.key", "AKIDEMBEDDEDTEST");
		System.setProperty("eggverse.secret.key", "embedded-secret");
		try {
			// By default requests are signed with vending-machine credentials, whose key ids here
			// start with ASIA.
			lua("lib.eggverseGetTopLists{} wait()");
			assertTrue(host.server.lastAccessKey().startsWith("ASIA"));
			Varargs r = lua("local a, b = lib.eggverseSetUsingEmbeddedCredentials(true), lib.eggverseSetUsingEmbeddedCredentials(1) "
					+ "lib.eggverseGetTopLists{} wait() return a, b");
			assertEquals(0, r.arg(1).toint());
			// A number instead of a boolean is refused with -3, and the earlier true stays in
			// force, as the next check shows.
			assertEquals(-3, r.arg(2).toint());
			assertEquals("AKIDEMBEDDEDTEST", host.server.lastAccessKey());
			// Switching back to false returns the next request to vending-machine credentials.
			r = lua("local a = lib.eggverseSetUsingEmbeddedCredentials(false) lib.eggverseGetTopLists{} wait() return a");
			assertEquals(0, r.arg1().toint());
			assertTrue(host.server.lastAccessKey().startsWith("ASIA"));
		} finally {
			System.clearProperty("eggverse.access.key");
			System.clearProperty("eggverse.secret.key");
		}
	}

	@Test
	public void callbackNamesTheResultTables() {
		// The first result is read before any callback exists and has no name; after
		// eggverseSetCallback the same last result, with no new request made, carries the event
		// name.
		Varargs r = lua("lib.eggverseGetTopLists{} local a = wait().name "
				+ "lib.eggverseSetCallback(function() end) return a, lib.eggverseGetLastResultData().name");
		assertTrue(r.arg(1).isnil());
		assertEquals("eggverseEvent", r.arg(2).tojstring());
	}

	@Test
	public void registerDuringMaintenanceWritesNothing() {
		lua("lib.eggverseGetTopLists{} wait()");
		// With this ServiceStatus row (SS = 1 for service Eggverse) in place, register answers -1
		// and must not create the account; insertIntoTable gives 0 when the row is written.
		Map<String, AttributeValue> status = new HashMap<>();
		status.put("SN", new AttributeValue("Eggverse"));
		status.put("SS", new AttributeValue().withN("1"));
		assertEquals(0, DDBManager.insertIntoTable("ServiceStatus", status));
		assertEquals(-1, lua(REG + "local _, a = reg('Late') return a.resultcode").arg1().toint());
		assertNull(row("UserAccounts", "UN", "late"));
	}

	@Test
	public void registerWithoutVendingMachineIsUnreachable() {
		// With an empty vending-machine address the token client answers 404, which the plug-in
		// reports as -8.
		System.setProperty("eggverse.tvm.address", "");
		assertEquals(-8, lua("lib.eggverseRegister{UN = 'X', E = 'x@y.z', P = 'p', AI = 1} return wait().resultcode").arg1().toint());
	}

	@Test
	public void credentialsRefusedByTheServiceAreReplaced() {
		// Seeds cached credentials that look valid for another hour (3600000 ms) but carry an
		// empty access key id, which the database server refuses as an unrecognised client.
		host.controller.get().getSharedPreferences("com.brarilio.eggbaby.EggBaby", 0).edit()
				.putString("ACCESS_KEY_ID", "").putString("SECRET_KEY", "s").putString("SECURITY_TOKEN", "t")
				.putLong("EXPIRATION_DATE", System.currentTimeMillis() + 3600000).commit();
		Varargs r = lua(REG + "local _, a = reg('Again') local _, b = reg('Again') return a.resultcode, b.resultcode");
		// The first register fails with -1 on the refused key; the second succeeds signed with
		// fresh ASIA credentials, so the refusal made the plug-in drop the cached ones.
		assertEquals(-1, r.arg(1).toint());
		assertEquals(0, r.arg(2).toint());
		assertTrue(host.server.lastAccessKey().startsWith("ASIA"));
	}
}
