/** Stand-in for Amazon DynamoDB: attribute-value helpers (typed JSON such as {"S":"x"}, {"N":"3"})
 * for the in-process DynamoDBServer used by the plug-in's tests and example. Not the real service.
 */
package standin;

import static standin.DynamoDBServer.JSON;
import static standin.DynamoDBServer.invalid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;

final class Values {
    private Values() {
    }

    /** The type tag of an attribute value ("S", "N", ...), or null for none. */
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

    /** Text that is equal for two values exactly when DynamoDB deems them equal (type and value). */
    static String canonical(JsonNode av) {
        return "N".equals(type(av)) ? "{\"N\":\"" + plain(number(av.get("N").asText())) + "\"}" : av.toString();
    }

    static boolean same(JsonNode a, JsonNode b) {
        return a != null && b != null && canonical(a).equals(canonical(b));
    }

    /** Orders two key values of the same type: N numerically, others lexically. */
    static int compare(JsonNode a, JsonNode b) {
        String t = type(a);
        if (t.equals("N")) {
            return number(a.get("N").asText()).compareTo(number(b.get("N").asText()));
        }
        return a.get(t).asText().compareTo(b.get(t).asText());
    }

    /** The item cut down to AttributesToGet (the whole item when that is absent). */
    static ObjectNode project(ObjectNode item, JsonNode attributesToGet) {
        if (attributesToGet == null || attributesToGet.isNull()) return item;
        ObjectNode out = JSON.createObjectNode();
        for (JsonNode name : attributesToGet)
            if (item.has(name.asText())) out.set(name.asText(), item.get(name.asText()));
        return out;
    }

    /** Applies one AttributeUpdates entry {"Action": PUT|ADD|DELETE, "Value"?} to the item. */
    static void applyUpdate(ObjectNode item, String name, JsonNode update) {
        String action = update.path("Action").asText("PUT");
        JsonNode value = update.get("Value");
        String vt = type(value);
        JsonNode current = item.get(name);
        if (action.equals("PUT") && vt != null) {
            item.set(name, value.deepCopy());
        } else if (action.equals("ADD") && "N".equals(vt)) {
            BigDecimal base = current == null ? BigDecimal.ZERO : number(current.get("N").asText());
            item.putObject(name).put("N", plain(base.add(number(value.get("N").asText()))));
        } else if (action.equals("DELETE") && vt == null) {
            item.remove(name);
        } else {
            throw invalid("One or more parameter values were invalid: " + action + " of " + vt + " for " + name);
        }
    }

    /** One legacy Expected entry, {"Value"?, "Exists"?}, against the attribute's current value (null when absent). */
    static boolean expectationHolds(JsonNode condition, JsonNode actual) {
        if (condition.path("Exists").asBoolean(true)) {
            return same(actual, condition.get("Value"));
        }
        return actual == null;
    }
}
