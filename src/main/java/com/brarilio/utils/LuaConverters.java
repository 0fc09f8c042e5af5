package com.brarilio.utils;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between Lua tables and the maps of DynamoDB attribute values that EggBabyData and the
 * DynamoDB code work on.
 */
public class LuaConverters {

	/**
	 * Reads the table on top of the stack and leaves the stack as it was. Keys become strings
	 * (integer keys "1", "2", ...); strings become S, numbers N (whole numbers without a fraction),
	 * booleans N "1" or "0", and nested tables nested maps. Other values are left out.
	 */
	public static Map<String, Object> convertLuaTableToMap(LuaState L) {
		Map<String, Object> map = new HashMap<String, Object>();
		int table = L.getTop();
		L.pushNil();
		while (L.next(table)) {
			String key = L.type(-2) == LuaType.NUMBER ? numberString(L.toNumber(-2)) : L.toString(-2);
			Object value = null;
			switch (L.type(-1)) {
			case STRING:
				value = new AttributeValue().withS(L.toString(-1));
				break;
			case NUMBER:
				value = new AttributeValue().withN(numberString(L.toNumber(-1)));
				break;
			case BOOLEAN:
				value = new AttributeValue().withN(L.toBoolean(-1) ? "1" : "0");
				break;
			case TABLE:
				value = convertLuaTableToMap(L);
				break;
			default:
				break;
			}
			if (key != null && value != null) {
				map.put(key, value);
			}
			L.pop(1);
		}
		return map;
	}

	/**
	 * Pushes a table made from the map: S as strings, N as numbers, maps as tables, and keys "1",
	 * "2", ... as integer keys, so that arrays come back as arrays.
	 */
	@SuppressWarnings("unchecked")
	public static void convertMapToLuaTable(LuaState L, Map<String, Object> map) {
		L.newTable();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (key.matches("[1-9][0-9]{0,8}")) {
				L.pushInteger(Integer.parseInt(key));
			} else {
				L.pushString(key);
			}
			if (value instanceof Map) {
				convertMapToLuaTable(L, (Map<String, Object>) value);
			} else if (value instanceof AttributeValue && ((AttributeValue) value).getS() != null) {
				L.pushString(((AttributeValue) value).getS());
			} else if (value instanceof AttributeValue && ((AttributeValue) value).getN() != null) {
				L.pushNumber(Double.parseDouble(((AttributeValue) value).getN()));
			} else {
				L.pop(1);
				continue;
			}
			L.setTable(-3);
		}
	}

	private static String numberString(double n) {
		if (n == Math.rint(n) && Math.abs(n) < 1e15) {
			return Long.toString((long) n);
		}
		return Double.toString(n);
	}
}
