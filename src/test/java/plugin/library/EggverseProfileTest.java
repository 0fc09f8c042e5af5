/*
 * Tests the player requests through Lua, using the P prelude, which sets client version 15 and
 * defines builders for houses, one egg and shared data. The prelude also defines reg, which
 * registers a player and returns the result code. Each test runs P followed by its script and
 * joins the results into one space-separated string, so a single assertEquals covers many fields
 * and absent values print as nil. One test rewrites the JSON table file the host loads and
 * restarts the host to force paging. Two tests read DynamoDB rows directly to check counters and
 * account updates.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brarilio.aws.DDBManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The player requests: share, visit, find, the top lists, hearts, trick-or-treat, configure. */
public class EggverseProfileTest extends LuaTestBase {
	/** s(...) joins its arguments with spaces; reg(name, mail, eggs) registers a player with sd(eggs). */
	static final String P = "local function s(...) local t = {} for i = 1, select('#', ...) do "
			+ "t[i] = tostring((select(i, ...))) end return table.concat(t, ' ') end "
			+ "lib.eggverseSetClientVersion{CV = 15} "
			+ "local function house(id, t, eggs) local row = {} "
			+ "for i = 1, 6 do row[i] = {type = i, perst = 1, x = 1.5, y = 2} end "
			+ "return {_id = id, housetype = t, backyard = {row}, goldenBaskets = {0, 1}, "
			+ "eggs = eggs or {{}, {}, {}, {}, {}, {}}} end "
			+ "local egg = {_id = 'egg01', eggtype = 2, typeicon = 2, name = 'Speckles', slot = 1, "
			+ "clean1 = 10, clean2 = 20, clean3 = 30, clean4 = 40, energy = 50, food = 60, mood = 70, hp = 80, "
			+ "dirtspots = {{id = 3, x = 4, y = 5, rotation = 0.5, tier = 2}, {id = 0, x = 0, y = 0, rotation = 0}, "
			+ "{id = 0, x = 0, y = 0, rotation = 0}, {id = 0, x = 0, y = 0, rotation = 0}}, "
			+ "visuals = {{1, 2, 3, 4, 0.5, 6}}} "
			+ "local function sd(eggs) return {_id = 'user1', houses = {house('home1', 1, eggs), house('home2', 2)}} end "
			+ "local function reg(name, mail, eggs) lib.eggverseRegister{UN = name, E = mail, P = 'pw', AI = 1, "
			+ "sharedData = sd(eggs or {egg, {}, {}, {}, {}, {}})} return wait().resultcode end "
			+ "local function houses(d) local st, en for _, h in pairs(d.sharedData.houses) do "
			+ "if h.housetype == 1 then st = h elseif h.housetype == 2 then en = h end end return st, en end ";

	String run(String code) {
		return lua(P + code).arg1().tojstring();
	}

	@Test
	public void shareMovesTheEggBetweenBasketsInBothRows() {
		// The egg is moved to slot 2 before sharing, so its name and id land in the B2 fields and
		// the B1 fields read nil. In the visited first house, egg slot 1 is then empty and slot 2
		// holds the egg. Sharing without sharedData fails with -3.
		assertEquals("0 share 0 ExamplePlayer 1 nil nil nil Speckles egg01 2 0 | 0 nil Speckles 2 80 nil nil | -3",
				run("local r0 = reg('ExamplePlayer', 'player@example.com') egg.slot = 2 "
						+ "lib.eggverseShare{UN = 'ExamplePlayer', AI = 1, sharedData = sd{{}, egg, {}, {}, {}, {}}} "
						+ "local r = wait() local d = r.resultdata "
						+ "lib.eggverseVisit{UN = 'ExamplePlayer'} local v = wait() local st = houses(v.resultdata) "
						+ "lib.eggverseShare{UN = 'ExamplePlayer', AI = 1} local f = wait() "
						+ "return s(r0, r.request, r.resultcode, d.UN, d.AI, d.B1EN, d.B1EID, d.B1H, d.B2EN, d.B2EID, d.B2EI, d.B2H, "
						+ "'|', v.resultcode, next(st.eggs[1]), st.eggs[2].name, st.eggs[2].slot, st.eggs[2].hp, v.resultdata.B1EN, v.resultdata.B1EID, "
						+ "'|', f.resultcode)"));
	}

	@Test
	public void visitUnpacksTheSharedDataAndChecksPlayerAndVersion() {
		// The first part checks each field of the unpacked first house and egg, such as a backyard
		// row length of 6 and the visuals and dirt-spot numbers. dirtspots[4].tier reads 0
		// although the Lua input gave none, and getLastResultData returns the same visit result
		// again. A missing player gives -202, and client version 14 gives -5 with CV 15 and no UN.
		assertEquals("0 ExamplePlayer 15 3 home1 home2 1 0 3 1 1.5 2 6 egg01 Speckles 2 2 10 20 30 40 50 60 70 80 1 "
				+ "1 2 3 4 0.5 6 3 4 5 0.5 2 0 nil | 0 Speckles | -202 -5 15 nil",
				run("reg('ExamplePlayer', 'player@example.com') lib.eggverseVisit{UN = 'ExamplePlayer'} "
						+ "local r = wait() local d = r.resultdata local st, en = houses(d) local e = st.eggs[1] "
						+ "local r2 = lib.eggverseGetLastResultData() "
						+ "local b, v, p = st.backyard[1][3], e.visuals[1], e.dirtspots[1] "
						+ "local a = s(r.resultcode, d.UN, d.CV, #d.sharedData.houses, st._id, en._id, st.goldenBaskets[2], "
						+ "st.goldenBaskets[1], b.type, b.perst, b.x, b.y, #st.backyard[1], e._id, e.name, e.eggtype, e.typeicon, "
						+ "e.clean1, e.clean2, e.clean3, e.clean4, e.energy, e.food, e.mood, e.hp, e.slot, "
						+ "v[1], v[2], v[3], v[4], v[5], v[6], p.id, p.x, p.y, p.rotation, p.tier, e.dirtspots[4].tier, next(en.eggs[1])) "
						+ "a = a .. s('', '|', r2.resultcode, houses(r2.resultdata).eggs[1].name) "
						+ "lib.eggverseVisit{UN = 'Nobody'} local u = wait() "
						+ "lib.eggverseSetClientVersion{CV = 14} lib.eggverseVisit{UN = 'ExamplePlayer'} local o = wait() "
						+ "return a .. s('', '|', u.resultcode, o.resultcode, o.resultdata.CV, o.resultdata.UN)"));
	}

	@Test
	public void findUserFindsPlayersByNamePartOrEmail() {
		// A name search matches a case-insensitive substring such as MPLEpl, an e-mail search
		// ignores case, and H reads 0. An unmatched name returns code 0 with an empty resultdata.
		assertEquals("0 0 | 0 nil ExamplePlayer 0 nil | 0 ExamplePlayer | 0 ExamplePlayer | 0 nil",
				run("local a = s(reg('ExamplePlayer', 'player@example.com'), reg('OtherOne', 'other@example.com')) "
						+ "lib.eggverseFindUser{UN = 'MPLEpl'} local n = wait() "
						+ "lib.eggverseFindUser{E = 'Player@Example.com'} local m = wait() "
						+ "lib.eggverseFindUser{UN = 'exampleplayer'} local x = wait() lib.eggverseFindUser{UN = 'zzz'} local z = wait() "
						+ "return s(a, '|', n.resultcode, n.cancontinue, n.resultdata[1].UN, n.resultdata[1].H, n.resultdata[2], "
						+ "'|', m.resultcode, m.resultdata[1].UN, '|', x.resultcode, x.resultdata[1].UN, '|', z.resultcode, next(z.resultdata))"));
	}

	@Test
	public void findUserGoesOnToTheNextPageOfAccounts() throws Exception {
		// Adds one early matching account, then 3000 fillers, then a matching account at the end.
		// The tables are written to a temporary file and the host is restarted on it, so a single
		// scan page does not reach the last account.
		ObjectMapper json = new ObjectMapper();
		ObjectNode root = (ObjectNode) json.readTree(new File("stubs/dynamodb-tables.json"));
		for (Object t : root.get("tables")) {
			ObjectNode table = (ObjectNode) t;
			ArrayNode items = (ArrayNode) table.get("items");
			if (table.get("name").asText().equals("UserAccounts")) {
				items.addObject().putObject("UN").put("S", "earlyplayer");
				for (int i = 0; i < 3000; i++) {
					items.addObject().putObject("UN").put("S", "filler" + i);
				}
				ObjectNode paged = items.addObject();
				paged.putObject("UN").put("S", "pagedplayer");
				paged.putObject("CSN").put("S", "PagedPlayer");
				paged.putObject("E").put("S", "paged@example.com");
			} else if (table.get("name").asText().equals("UsersAndHearts")) {
				ObjectNode row = items.addObject();
				row.putObject("UN").put("S", "PagedPlayer");
				row.putObject("H").put("N", "7");
				items.addObject().putObject("UN").put("S", "earlyplayer");
			}
		}
		File file = File.createTempFile("tables", ".json");
		file.deleteOnExit();
		json.writeValue(file, root);
		host.stop();
		host = new host.Host(file);
		// The first search stops with cancontinue 1 and no results. Repeating it with continueScan
		// = 1 finds the last account with its CSN name and 7 hearts, and nothing is left to scan.
		// The early account is found on the first page.
		assertEquals("0 1 nil | earlyplayer | 0 nil PagedPlayer 7 nil",
				lua(P + "lib.eggverseFindUser{UN = 'gedPla'} local a = wait() "
						+ "lib.eggverseFindUser{UN = 'arlyPla'} local c = wait() "
						+ "lib.eggverseFindUser{UN = 'gedPla', continueScan = 1} local b = wait() "
						+ "return s(a.resultcode, a.cancontinue, next(a.resultdata), '|', c.resultdata[1] and c.resultdata[1].UN, "
						+ "'|', b.resultcode, b.cancontinue, "
						+ "b.resultdata[1] and b.resultdata[1].UN, b.resultdata[1] and b.resultdata[1].H, b.resultdata[2])")
						.arg1().tojstring());
	}

	@Test
	public void topListsTopUserTopEggAndRandomEggReturnTheirRows() {
		// Each top request returns its stored row. After the client version is lowered to 14, the
		// top lists fail with -5 and carry only CV 15.
		assertEquals("toplists 0 Lists 15 TopPlayer EggFan | topuser 0 TopPlayer egg01 1 42 Goldie 15 "
				+ "| topegg 0 TopPlayer 1 42 | randomegg 0 1 TopPlayer 42 Goldie | -5 15 nil nil",
				run("lib.eggverseGetTopLists() local l = wait() local d = l.resultdata "
						+ "local a = s(l.request, l.resultcode, d.LID, d.CV, d[1], d[2]) "
						+ "lib.eggverseGetTopUser{UN = 'TopPlayer', EID = 'egg01'} local u = wait() d = u.resultdata "
						+ "a = a .. s('', '|', u.request, u.resultcode, d.UN, d.EID, d.R, d.H, d.B1EN, d.CV) "
						+ "lib.eggverseGetTopEgg{UN = 'TopPlayer'} local e = wait() d = e.resultdata "
						+ "a = a .. s('', '|', e.request, e.resultcode, d.UN, d.R, d.H) "
						+ "lib.eggverseGetRandomEgg{RID = 77} local g = wait() d = g.resultdata "
						+ "a = a .. s('', '|', g.request, g.resultcode, d.RID, d.UN, d.H, d.B1EN) "
						+ "lib.eggverseSetClientVersion{CV = 14} lib.eggverseGetTopLists() local o = wait() d = o.resultdata "
						+ "return a .. s('', '|', o.resultcode, d.CV, d.LID, d[1])"));
	}

	@Test
	public void heartEggAndTrickOrTreatCountUp() {
		// Two hearts on basket 3 and one trick-or-treat raise B3H to 2, H from 42 to 44 and TT to
		// 1, while B1H stays 42.
		assertEquals("heartegg 0 heartegg 0 trickortreat 0",
				run("local a = '' for i = 1, 2 do lib.eggverseHeartEgg{UN = 'TopPlayer', B = 3} local r = wait() "
						+ "a = a .. s(r.request, r.resultcode, '') end "
						+ "lib.eggverseTrickOrTreat{UN = 'TopPlayer'} local t = wait() return a .. s(t.request, t.resultcode)"));
		Map<String, AttributeValue> row = DDBManager.findInTable("UsersAndHearts",
				Collections.singletonMap("UN", new AttributeValue("TopPlayer")), null);
		assertEquals("2 44 1 42", row.get("B3H").getN() + " " + row.get("H").getN() + " " + row.get("TT").getN()
				+ " " + row.get("B1H").getN());
	}

	@Test
	public void configureWritesTheAccountOrReportsWhyNot() {
		// A successful configure writes E, P, ME as 1 and CSN as the cased name, keyed by the
		// lowercased name. An unknown player gives -202, and sharedData whose house has only _id
		// gives -3 and leaves the earlier E in place.
		assertEquals("0 configure 0 -202 configure -3",
				run("local a = reg('ExamplePlayer', 'player@example.com') "
						+ "lib.eggverseConfigure{UN = 'ExamplePlayer', E = 'new@example.com', P = 'pw2', ME = true} local r = wait() "
						+ "lib.eggverseConfigure{UN = 'Nobody', E = 'x@example.com'} local u = wait() "
						+ "lib.eggverseConfigure{UN = 'ExamplePlayer', E = 'y@example.com', sharedData = {_id = 'user1', houses = {{_id = 'h'}}}} "
						+ "local f = wait() return s(a, r.request, r.resultcode, u.resultcode, f.request, f.resultcode)"));
		Map<String, AttributeValue> row = DDBManager.findInTable("UserAccounts",
				Collections.singletonMap("UN", new AttributeValue("exampleplayer")), null);
		assertEquals("new@example.com pw2 1 ExamplePlayer", row.get("E").getS() + " " + row.get("P").getS() + " "
				+ row.get("ME").getN() + " " + row.get("CSN").getS());
		// The failed configure for the unknown player creates no row.
		assertEquals(null, DDBManager.findInTable("UserAccounts",
				Collections.singletonMap("UN", new AttributeValue("nobody")), null));
	}
}
