/** Stand-in for Amazon DynamoDB: one table (key schema and items) of the in-process DynamoDBServer
 * used by the plug-in's tests and example. Not the real service.
 */
package standin;

import static standin.DynamoDBServer.JSON;
import static standin.DynamoDBServer.invalid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** One table: its key schema and its items, keyed by canonical key, in insertion order. */
final class Table {
    final String name, hashName, hashType, rangeName, rangeType;
    final Map<String, ObjectNode> items = new LinkedHashMap<>();

    /** From {"name", "hash": {attr: type}, "range"?: {attr: type}, "items"?: [...]}, name prefixed. */
    Table(String prefix, JsonNode spec) {
        JsonNode hash = spec.get("hash"), range = spec.get("range");
        name = prefix + spec.get("name").asText();
        hashName = hash.fieldNames().next();
        hashType = hash.get(hashName).asText();
        rangeName = range == null ? null : range.fieldNames().next();
        rangeType = range == null ? null : range.get(rangeName).asText();
        for (JsonNode item : spec.path("items")) {
            items.put(keyOf((ObjectNode) item), item.deepCopy());
        }
    }

    boolean isKey(String attr) {
        return attr.equals(hashName) || attr.equals(rangeName);
    }

    /** Canonical identity of the item, or of a request "Key", with these key attributes. */
    String keyOf(ObjectNode attrs) {
        String k = Values.canonical(keyPart(attrs, hashName, hashType));
        return rangeName == null ? k : k + "\n" + Values.canonical(keyPart(attrs, rangeName, rangeType));
    }

    private static JsonNode keyPart(ObjectNode attrs, String name, String type) {
        JsonNode v = attrs.get(name);
        if (v == null || !v.has(type)) {
            throw invalid("One or more parameter values were invalid: the key " + name + " of type " + type + " is missing");
        }
        return v;
    }

    ObjectNode keyAttributes(ObjectNode item) {
        ObjectNode key = JSON.createObjectNode();
        key.set(hashName, item.get(hashName));
        if (rangeName != null) key.set(rangeName, item.get(rangeName));
        return key;
    }
}
