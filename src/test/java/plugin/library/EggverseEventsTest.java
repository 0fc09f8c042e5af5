/*
 * Exercises the referral, guest-list, event, reward-code and service-status requests by running
 * Lua scripts whose callback results come back through wait(). The scripts join the request,
 * resultcode and resultdata fields into one string, and some tests then read rows directly through
 * DDBManager to check what was stored. Rows added with insertReferral have a nonzero AI set and D
 * of 0, and the requests treat them as registered referrals rather than pending invitations.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brarilio.aws.DDBManager;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Invitations, guest lists, events, reward codes and service checks, all through Lua. */
public class EggverseEventsTest extends LuaTestBase {
	/**
	 * Wraps eggverseInvite with a fixed EXPIRY of 10 and the given D, then returns the callback
	 * result.
	 */
	static final String INVITE = "local function invite(u, e, d) lib.eggverseInvite{UN=u, INVITED=e, EXPIRY=10, D=d} return wait() end ";

	String str(String code) {
		return lua(code).arg1().tojstring();
	}

	static Map<String, AttributeValue> key(String name, String value) {
		Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		key.put(name, new AttributeValue(value));
		return key;
	}

	static String row(String table, String name, String value) {
		Map<String, String> row = new TreeMap<String, String>();
		// Turns a row into a sorted string map, taking the first non-null of S, N, SS and NS, so a
		// whole row can be compared as one string such as {AI=0, D=100, ...}. A missing row comes
		// back null, and forEach would throw on it.
		DDBManager.findInTable(table, key(name, value), null).forEach((k, v) -> row.put(k,
				v.getS() != null ? v.getS() : v.getN() != null ? v.getN() : v.getSS() != null ? v.getSS().toString() : v.getNS().toString()));
		return row.toString();
	}

	static void insertReferral(String email, String ai, String... users) {
		Map<String, AttributeValue> item = key("E", email);
		item.put("UN", new AttributeValue().withSS(users));
		item.put("AI", new AttributeValue().withNS(ai.split(",")));
		item.put("D", new AttributeValue().withN("0"));
		DDBManager.insertIntoTable("AccountReferral", item);
	}

	@Test
	public void inviteAddsPendingReferralRowsAndReturnsThem() {
		// The first address comes back lowercased, and a new pending row has AI 0 and D equal to
		// the given value.
		assertEquals("invite 0 a@x.com Ann 0 100 b@x.com", str(INVITE
				+ "local r = invite('Ann', {'A@X.com', 'b@x.com'}, 100) local a = r.resultdata[1] "
				+ "return table.concat({r.request, r.resultcode, a.E, a.UN, a.AI, a.D, r.resultdata[2].E}, ' ')"));
		assertEquals("{AI=0, D=100, E=a@x.com, UN=[Ann]}", row("AccountReferral", "E", "a@x.com"));
	}

	@Test
	public void invitingAnInvitedEmailKeepsTheFirstInviterUntilExpiryAndLeavesRegisteredRows() {
		lua(INVITE + "invite('Ann', {'a@x.com', 'b@x.com'}, 100)");
		insertReferral("c@x.com", "1003,2004", "Cy", "Di");
		// An invite at 110, 10 after the first one, keeps the first inviter and leaves D at 100.
		// At 111 that row is taken over with D 111. A registered row is left unchanged, and its
		// stored AI values 1003 and 2004 come back to Lua as 3 and 4.
		assertEquals("Ann Bob 3 4", str(INVITE + "local r = invite('Bob', {'a@x.com'}, 110).resultdata[1] "
				+ "local s = invite('Bob', {'b@x.com'}, 111).resultdata[1] "
				+ "local t = invite('Bob', {'C@x.com'}, 112).resultdata[1] "
				+ "return table.concat({r.UN, s.UN, t.AI[1], t.AI[2]}, ' ')"));
		assertEquals("{AI=0, D=100, E=a@x.com, UN=[Ann]}", row("AccountReferral", "E", "a@x.com"));
		assertEquals("{AI=0, D=111, E=b@x.com, UN=[Bob]}", row("AccountReferral", "E", "b@x.com"));
		assertEquals("{AI=[1003, 2004], D=0, E=c@x.com, UN=[Cy, Di]}", row("AccountReferral", "E", "c@x.com"));
	}

	@Test
	public void updateGuestListReturnsOwnPendingAndRegisteredGuests() {
		lua(INVITE + "invite('Ann', {'a@x.com'}, 100) invite('Bob', {'b@x.com'}, 100)");
		insertReferral("c@x.com", "1007", "Cy");
		// Only rows pending for this inviter, or registered, are returned, so the other inviter's
		// address and the unknown one are dropped, leaving 2 rows. The capitalised address still
		// matches.
		assertEquals("updateguests 0 2 a@x.com Ann c@x.com 7", str(
				"lib.eggverseUpdateGuestList{UN='Ann', INVITED={'A@x.com', 'b@x.com', 'c@x.com', 'd@x.com'}} "
				+ "local r = wait() local a, c = r.resultdata[1], r.resultdata[2] "
				+ "return table.concat({r.request, r.resultcode, #r.resultdata, a.E, a.UN[1], c.E, c.AI[1]}, ' ')"));
	}

	@Test
	public void eventsAreSentQueriedByEveryGivenFieldCountedAndRemoved() {
		// Three events are sent, and c sums their zero codes. A query with RU u and SU a finds
		// only the TS 1 event, whose extra field X reads nil, while RU u with EID e finds 2.
		// Removing one key leaves a count of 1, and a query with SU alone returns -1.
		assertEquals("0 queryevents 1 1 x nil 2 2 0 1 -1", str(
				"local function send(e) lib.eggverseSendEvent(e) return wait().resultcode end "
				+ "local c = send{RU='u', TS=1, SU='a', EID='e', EP1=5, EP2='x', X='y'} + send{RU='u', TS=2, SU='b', EID='e'} "
				+ "+ send{RU='v', TS=3, SU='a', EID='e'} "
				+ "lib.eggverseQueryEvents{RU='u', SU='a'} local q = wait() local e = q.resultdata[1] "
				+ "lib.eggverseQueryEvents{RU='u', EID='e'} local q2 = wait() "
				+ "lib.eggverseCountEvents{RU='u'} local n = wait() "
				+ "lib.eggverseRemoveEvents{{RU='u', TS=1}} local d = wait() "
				+ "lib.eggverseCountEvents{RU='u'} local n2 = wait() lib.eggverseQueryEvents{SU='a'} local x = wait() "
				+ "return table.concat({c, q.request, #q.resultdata, e.TS, e.EP2, tostring(e.X), #q2.resultdata, "
				+ "n.resultdata.count, d.resultcode, n2.resultdata.count, x.resultcode}, ' ')"));
	}

	@Test
	public void removingMoreThan25EventsRemovesThemAllInBatches() {
		// Thirty keys are more than one batch of 25, yet a single removeevents call clears them
		// all, leaving a count of 0.
		assertEquals("30 removeevents 0 0", str("local k = {} for i = 1, 30 do lib.eggverseSendEvent{RU='w', TS=i} wait() "
				+ "k[i] = {RU='w', TS=i} end "
				+ "lib.eggverseCountEvents{RU='w'} local n = wait() lib.eggverseRemoveEvents(k) local d = wait() "
				+ "lib.eggverseCountEvents{RU='w'} local n2 = wait() "
				+ "return table.concat({n.resultdata.count, d.request, d.resultcode, n2.resultdata.count}, ' ')"));
	}

	static final String REDEEM = "local function redeem(c) lib.eggverseRedeemCode{CIC=c} return wait() end ";

	@Test
	public void redeemCodeGivesTheRewardOnceAndRefusesUnknownAndInactiveCodes() {
		// The first redeem returns 0 with the reward fields. A repeat gives -503, an unknown code
		// -501 and an inactive code -502.
		assertEquals("redeemcode 0 WELCOME100 100 5 -503 -501 -502", str(REDEEM + "local r = redeem('WELCOME100') "
				+ "return table.concat({r.request, r.resultcode, r.resultdata.CIC, r.resultdata.coins, r.resultdata.food, "
				+ "redeem('WELCOME100').resultcode, redeem('NOPE').resultcode, redeem('EXPIRED1').resultcode}, ' ')"));
	}

	@Test
	public void uploadCodePutsANewActiveCodeOnceThatCanBeRedeemedOnce() {
		assertEquals("uploadcode 0", str("lib.eggverseUploadCode{CIC='NEW1', coins=1, food=2, hygene=3, charms=4, "
				+ "medicine=5, eggbaby=6, iap=7, books=8, clothes=9, junk=10} local u = wait() "
				+ "return u.request .. ' ' .. u.resultcode"));
		// Besides the uploaded fields, the stored row gets active 1 and redeemed 0.
		assertEquals("{CIC=NEW1, active=1, books=8, charms=4, clothes=9, coins=1, eggbaby=6, food=2, hygene=3, iap=7, "
				+ "medicine=5, redeemed=0}", row("Rewards", "CIC", "NEW1"));
		// Re-uploading an existing code gives -506 and an upload without CIC gives -106. The
		// redeem shows coins 1 rather than 99, so the original row survives.
		assertEquals("-506 -106 0 -503 CIC=NEW1 books=8 charms=4 clothes=9 coins=1 eggbaby=6 food=2 hygene=3 iap=7 medicine=5 ",
				str(REDEEM + "lib.eggverseUploadCode{CIC='NEW1', coins=99} local u = wait() "
				+ "lib.eggverseUploadCode{coins=1} local v = wait() local r = redeem('NEW1') "
				+ "local d, k, s = r.resultdata, {}, '' for n in pairs(d) do k[#k + 1] = n end table.sort(k) "
				+ "for _, n in ipairs(k) do s = s .. n .. '=' .. d[n] .. ' ' end "
				+ "return table.concat({u.resultcode, v.resultcode, r.resultcode, redeem('NEW1').resultcode, s}, ' ')"));
	}

	@Test
	public void checkWebstoreReturnsItsServiceStatusOrMissing() {
		String check = "lib.eggverseCheckWebstore{} local r = wait() "
				+ "return table.concat({r.request, r.resultcode, r.resultdata and r.resultdata.SN or 'none'}, ' ')";
		assertEquals("checkwebstore 0 Webstore", str(check));
		// After the Webstore status row is deleted, the same check returns -408 with no
		// resultdata.
		DDBManager.removeFromTable("ServiceStatus", key("SN", "Webstore"), null);
		assertEquals("checkwebstore -408 none", str(check));
	}

	@Test
	public void checkEggLaunchReturnsTheRowOfThePlatform() {
		// googleplay gets the EgglaunchGoogle row, while amazon and a table without a platform
		// both get the Egglaunch row.
		assertEquals("checkegglaunch 0 EgglaunchGoogle Egglaunch Egglaunch", str(
				"local function sn(t) lib.eggverseCheckEggLaunch(t) local r = wait() return r.resultdata.SN, r end "
				+ "local g, r = sn{platform='googleplay'} "
				+ "return table.concat({r.request, r.resultcode, g, sn{platform='amazon'}, (sn{})}, ' ')"));
	}
}
