/** Stand-in for Amazon DynamoDB: attribute-value helpers (typed JSON such as {"S":"x"}, {"N":"3"})
 * for the in-process DynamoDBServer used by the plug-in's tests and example. Not the real service.
 */
package standin;

import static standin.DynamoDBServer.JSON;
import static standin.DynamoDBServer.invalid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Values {
    private static final Set<String> TYPES = Set.of("S", "N", "B", "SS", "NS", "BS", "BOOL", "NULL", "M", "L");
    private static final Set<String> SET_TYPES = Set.of("SS", "NS", "BS");

    private Values() {
    }

    /** The type tag of an attribute value ("S", "N", ...), or null if it is not a one-field object. */
    static String type(JsonNode av) {
        return av != null && av.isObject() && av.size() == 1 ? av.fieldNames().next() : null;
    }

    static BigDecimal number(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw invalid("A value provided cannot be converted into a number: " + text);
        }
    }

    /** Plain number text without trailing zeros: 1.0 -> "1", 1E+2 -> "100". */
    static String plain(BigDecimal d) {
        return d.stripTrailingZeros().toPlainString();
    }

    static void checkItem(ObjectNode item) {
        for (Iterator<Map.Entry<String, JsonNode>> it = item.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            check(e.getValue(), e.getKey());
        }
    }

    /** Rejects malformed attribute values with a ValidationException. */
    static void check(JsonNode av, String name) {
        String t = type(av);
        if (t == null || !TYPES.contains(t))
            throw invalid("Supplied AttributeValue is empty or has an unknown type for attribute " + name);
        JsonNode v = av.get(t);
        boolean set = SET_TYPES.contains(t);
        boolean ok = t.equals("BOOL") ? v.isBoolean() : t.equals("NULL") ? v.booleanValue()
                : t.equals("M") ? v.isObject() : t.equals("L") || set ? v.isArray() : v.isTextual();
        if (!ok || (set && v.isEmpty()))
            throw invalid("One or more parameter values were invalid: bad " + t + " value for attribute " + name);
        if (t.equals("N")) number(v.asText());
        if (t.equals("B")) bytes(v);
        if (t.equals("M")) v.fields().forEachRemaining(e -> check(e.getValue(), name + "." + e.getKey()));
        if (t.equals("L")) v.forEach(e -> check(e, name));
        if (set) {
            Set<String> seen = new HashSet<>();
            for (JsonNode e : v) {
                check(JSON.createObjectNode().set(t.substring(1), e), name); // element as a scalar value
                if (!seen.add(elementKey(t, e))) throw invalid("Input collection for " + name + " contains duplicates");
            }
        }
    }

    private static byte[] bytes(JsonNode text) {
        try {
            return Base64.getDecoder().decode(text.asText());
        } catch (IllegalArgumentException e) {
            throw invalid("Invalid base64 binary value");
        }
    }

    /** Identity of one set element: normalized number for NS, the text otherwise. */
    private static String elementKey(String setType, JsonNode element) {
        return setType.equals("NS") ? plain(number(element.asText())) : element.asText();
    }

    /** Text that is equal for two values exactly when DynamoDB deems them equal (type and value). */
    static String canonical(JsonNode av) {
        return normalize(av).toString();
    }

    private static JsonNode normalize(JsonNode av) {
        String t = type(av);
        JsonNode v = av.get(t);
        ObjectNode out = JSON.createObjectNode();
        switch (t) {
            case "N": out.put(t, plain(number(v.asText()))); break;
            case "SS": case "NS": case "BS": {
                ArrayNode a = out.putArray(t);
                List<String> elements = new ArrayList<>();
                v.forEach(e -> elements.add(elementKey(t, e)));
                elements.stream().sorted().forEach(a::add);
                break;
            }
            case "M": {
                ObjectNode m = out.putObject(t);
                Map<String, JsonNode> sorted = new TreeMap<>();
                v.fields().forEachRemaining(e -> sorted.put(e.getKey(), normalize(e.getValue())));
                m.setAll(sorted);
                break;
            }
            case "L": {
                ArrayNode a = out.putArray(t);
                v.forEach(e -> a.add(normalize(e)));
                break;
            }
            default: out.set(t, v);
        }
        return out;
    }

    static boolean same(JsonNode a, JsonNode b) {
        return a != null && b != null && canonical(a).equals(canonical(b));
    }

    /** Orders two scalar key values of the same type: N numerically, S lexically, B by unsigned bytes. */
    static int compare(JsonNode a, JsonNode b) {
        String t = type(a);
        switch (t) {
            case "N": return number(a.get("N").asText()).compareTo(number(b.get("N").asText()));
            case "B": return Arrays.compareUnsigned(bytes(a.get("B")), bytes(b.get("B")));
            default: return a.get(t).asText().compareTo(b.get(t).asText());
        }
    }

    /** The item cut down to AttributesToGet (the whole item when that is absent). */
    static ObjectNode project(ObjectNode item, JsonNode attributesToGet) {
        if (attributesToGet == null || attributesToGet.isNull()) return item;
        ObjectNode out = JSON.createObjectNode();
        for (JsonNode name : attributesToGet)
            if (item.has(name.asText())) out.set(name.asText(), item.get(name.asText()));
        return out;
    }

    /** The attributes of {@code item} named in {@code updates} (an AttributeUpdates object). */
    static ObjectNode pick(ObjectNode item, JsonNode updates) {
        ObjectNode out = JSON.createObjectNode();
        updates.fieldNames().forEachRemaining(name -> {
            if (item.has(name)) out.set(name, item.get(name));
        });
        return out;
    }

    /** Applies one AttributeUpdates entry {"Action": PUT|ADD|DELETE, "Value"?} to the item. */
    static void applyUpdate(ObjectNode item, String name, JsonNode update) {
        String action = update.path("Action").asText("PUT");
        JsonNode value = update.get("Value");
        if (value != null && value.isNull()) value = null;
        if (value != null) check(value, name);
        JsonNode current = item.get(name);
        String vt = type(value);
        switch (action) {
            case "PUT":
                if (value == null) throw invalid("One or more parameter values were invalid: Only DELETE action is allowed when no attribute value is specified");
                item.set(name, value.deepCopy());
                return;
            case "ADD":
                if (value == null) throw invalid("One or more parameter values were invalid: ADD action requires a Value");
                if (current != null && !vt.equals(type(current)))
                    throw invalid("Type mismatch for attribute to update: " + name);
                if (vt.equals("N")) {
                    BigDecimal base = current == null ? BigDecimal.ZERO : number(current.get("N").asText());
                    item.putObject(name).put("N", plain(base.add(number(value.get("N").asText()))));
                } else if (SET_TYPES.contains(vt)) {
                    Map<String, JsonNode> union = elements(vt, current);
                    union.putAll(elements(vt, value));
                    item.putObject(name).putArray(vt).addAll(union.values());
                } else {
                    throw invalid("One or more parameter values were invalid: ADD action is not supported for the type " + vt);
                }
                return;
            case "DELETE":
                if (value == null) {
                    item.remove(name);
                    return;
                }
                if (!SET_TYPES.contains(vt))
                    throw invalid("One or more parameter values were invalid: DELETE action with value is not supported for the type " + vt);
                if (current == null) return;
                if (!vt.equals(type(current))) throw invalid("Type mismatch for attribute to update: " + name);
                Map<String, JsonNode> rest = elements(vt, current);
                elements(vt, value).keySet().forEach(rest::remove);
                if (rest.isEmpty()) item.remove(name);
                else item.putObject(name).putArray(vt).addAll(rest.values());
                return;
            default:
                throw invalid("Unknown AttributeUpdates Action: " + action);
        }
    }

    /** Elements of a set value (none for null), keyed by identity, in order. */
    private static Map<String, JsonNode> elements(String setType, JsonNode set) {
        Map<String, JsonNode> out = new LinkedHashMap<>();
        if (set != null) set.get(setType).forEach(e -> out.putIfAbsent(elementKey(setType, e), e));
        return out;
    }

    /** One legacy Expected entry against the attribute's current value (null when absent). */
    static boolean expectationHolds(JsonNode condition, JsonNode actual) {
        if (condition.hasNonNull("ComparisonOperator")) {
            String op = condition.get("ComparisonOperator").asText();
            switch (op) {
                case "NULL": return actual == null;
                case "NOT_NULL": return actual != null;
                case "EQ": return same(actual, operands(condition, 1, null).get(0));
                case "NE": return !same(actual, operands(condition, 1, null).get(0));
                default: throw invalid("ComparisonOperator " + op + " in Expected is not supported by this stand-in");
            }
        }
        boolean exists = condition.path("Exists").asBoolean(true);
        JsonNode value = condition.get("Value");
        if (exists) {
            if (value == null || value.isNull())
                throw invalid("One or more parameter values were invalid: Value must be provided when Exists is true");
            check(value, "Value");
            return same(actual, value);
        }
        if (value != null && !value.isNull())
            throw invalid("One or more parameter values were invalid: Value cannot be used when Exists is false");
        return actual == null;
    }

    /** The AttributeValueList of a condition, checked to hold {@code count} values (of {@code type}, if given). */
    static List<JsonNode> operands(JsonNode condition, int count, String type) {
        List<JsonNode> list = new ArrayList<>();
        condition.path("AttributeValueList").forEach(list::add);
        if (list.size() != count)
            throw invalid("One or more parameter values were invalid: Invalid number of argument(s) for the "
                    + condition.path("ComparisonOperator").asText() + " ComparisonOperator");
        for (JsonNode v : list) {
            check(v, "AttributeValueList");
            if (type != null && !v.has(type))
                throw invalid("One or more parameter values were invalid: Condition parameter type does not match schema type");
        }
        return list;
    }

    /** A KeyConditions entry on the range key against the item's range value. */
    static boolean keyConditionHolds(JsonNode condition, String type, JsonNode actual) {
        String op = condition.path("ComparisonOperator").asText();
        List<JsonNode> v = operands(condition, op.equals("BETWEEN") ? 2 : 1, type);
        int c = compare(actual, v.get(0));
        switch (op) {
            case "EQ": return c == 0;
            case "LT": return c < 0;
            case "LE": return c <= 0;
            case "GT": return c > 0;
            case "GE": return c >= 0;
            case "BETWEEN": return c >= 0 && compare(actual, v.get(1)) <= 0;
            case "BEGINS_WITH":
                if (type.equals("S")) return actual.get("S").asText().startsWith(v.get(0).get("S").asText());
                throw invalid("BEGINS_WITH on a " + type + " key is not supported by this stand-in");
            default: throw invalid("Unsupported ComparisonOperator in KeyConditions: " + op);
        }
    }
}
