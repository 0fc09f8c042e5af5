/*
 * Round-trips a three-house shared-data map through EggBabyData.flattenDDBMap and expandDDBMap. It
 * checks that the flattened form exposes some egg fields as plain top-level attributes and that
 * expansion restores the input exactly. The static builders create a fresh nested map on every
 * call, so a test can edit its expected copy without affecting the map it flattened. The second
 * test damages two binary blobs and expects only the egg each one carried to come back as an empty
 * map.
 */
package com.brarilio.eggbaby;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import host.HostRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Packing shared data into blobs and back (Robolectric only for android.util.Log). */
@RunWith(HostRunner.class)
public class EggBabyDataTest {
	static AttributeValue s(String v) {
		return new AttributeValue().withS(v);
	}

	/** A map from key, value pairs; String values become N attributes. */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			// String values become N attributes, so a text value must already be wrapped by s;
			// nested maps and AttributeValues go in unchanged. An odd-length argument list throws
			// ArrayIndexOutOfBoundsException on kv[i + 1].
			r.put((String) kv[i], kv[i + 1] instanceof String ? new AttributeValue().withN((String) kv[i + 1]) : kv[i + 1]);
		}
		return r;
	}

	static Map<String, Object> dirt(String id) {
		return m("id", id, "x", "-4", "y", "5", "rotation", "0.5", "tier", "2");
	}

	static Map<String, Object> egg(String id, String name, String slot) {
		return m("_id", s(id), "eggtype", "2", "typeicon", "2", "name", s(name), "clean1", "10", "clean2", "-20",
				"clean3", "30", "clean4", "40", "energy", "50", "food", "60", "mood", "70", "hp", "80", "slot", slot,
				"dirtspots", m("1", dirt("3"), "2", dirt("0"), "3", dirt("1"), "4", dirt("7")),
				"visuals", m("1", m("1", "1", "2", "2", "3", "-3", "4", "4", "5", "0.25", "6", "6"),
						"2", m("1", "9", "2", "8", "3", "7", "4", "6", "5", "1.5")));
	}

	static Map<String, Object> house(String id, String type, Map<String, Object> egg, String slot) {
		Map<String, Object> row = new HashMap<>();
		// Both backyard rows share this one map instance; assertEquals compares by equals, so the
		// sharing does not affect the round trip.
		for (int i = 1; i <= 6; i++) {
			row.put("" + i, m("slot", "" + i, "type", "" + i, "perst", "1", "x", "1.5", "y", "-2.0"));
		}
		Map<String, Object> eggs = m("1", m(), "2", m(), "3", m(), "4", m(), "5", m(), "6", m());
		// Only the chosen slot gets the egg; the other five stay empty maps, and expansion must
		// reproduce them as empty maps.
		eggs.put(slot, egg);
		return m("_id", s(id), "housetype", type, "backyard", m("1", row, "2", row),
				"goldenBaskets", m("1", "0", "2", "1", "3", "1"), "eggs", eggs);
	}

	static Map<String, Object> shared() {
		return m("_id", s("user1"), "houses", m("1", house("home1", "1", egg("egg01", "Speckles", "1"), "1"),
				"2", house("home2", "2", egg("egg02", "Dotty", "3"), "3"),
				"3", house("home3", "3", egg("egg03", "Boo", "2"), "2")));
	}

	static Map<String, AttributeValue> flat() {
		return EggBabyData.flattenDDBMap(m("UN", s("P1"), "sharedData", shared()));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> eggs(Map<String, Object> sharedData, String house) {
		return (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) sharedData.get("houses")).get(house)).get("eggs");
	}

	@Test
	public void sharedDataComesBackAsPacked() {
		Map<String, AttributeValue> flat = flat();
		// The flattened map carries the user name, and the third house's egg name and id, as
		// top-level string attributes.
		assertEquals(Arrays.asList(s("Boo"), s("egg03"), s("P1")), Arrays.asList(flat.get("B14EN"), flat.get("B14EID"), flat.get("UN")));
		assertEquals(shared(), EggBabyData.expandDDBMap(flat).get("sharedData"));
	}

	@Test
	public void aBadEggBlobIsDroppedAndTheRestStays() {
		Map<String, AttributeValue> flat = flat();
		byte[] b1 = flat.get("B1DB").getB().array();
		// Cutting three bytes off one blob and overwriting a byte of another corrupts both; the
		// expected map below empties exactly the egg slot that each blob held.
		flat.get("B1DB").setB(ByteBuffer.wrap(Arrays.copyOf(b1, b1.length - 3)));
		flat.get("B14DB").getB().array()[3] = 'x';
		Map<String, Object> expected = shared();
		eggs(expected, "1").put("1", m());
		eggs(expected, "3").put("2", m());
		assertEquals(expected, EggBabyData.expandDDBMap(flat).get("sharedData"));
	}
}
