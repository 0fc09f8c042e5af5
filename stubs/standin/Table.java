/** Stand-in for Amazon DynamoDB: one table (key schema and items) of the in-process DynamoDBServer
 * used by the plug-in's tests and example. Not the real service.
 */
package standin;

import static standin.DynamoDBServer.JSON;
import static standin.DynamoDBServer.invalid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One table: its key schema and its items, keyed by canonical key, in insertion order. */
final class Table {
    final String name, hashName, hashType, rangeName, rangeType;
    final Map<String, ObjectNode> items = new LinkedHashMap<>();

    private Table(String name, String hashName, String hashType, String rangeName, String rangeType) {
        this.name = name;
        this.hashName = hashName;
        this.hashType = hashType;
        this.rangeName = rangeName;
        this.rangeType = rangeType;
    }

    /** From {"name", "hash": {attr: type}, "range"?: {attr: type}, "items"?: [...]}, name prefixed. */
    static Table fromSpec(String prefix, JsonNode spec) {
        JsonNode hash = spec.path("hash"), range = spec.path("range");
        if (!spec.path("name").isTextual() || hash.size() != 1 || !(range.isMissingNode() || range.size() == 1))
            throw new IllegalArgumentException("table needs a name, a one-attribute hash and at most a one-attribute range: " + spec);
        String hashName = hash.fieldNames().next();
        String rangeName = range.isMissingNode() ? null : range.fieldNames().next();
        Table t = new Table(prefix + spec.get("name").asText(), hashName, hash.get(hashName).asText(),
                rangeName, rangeName == null ? null : range.get(rangeName).asText());
        for (String type : new String[] {t.hashType, t.rangeType == null ? "S" : t.rangeType})
            if (!List.of("S", "N", "B").contains(type)) throw new IllegalArgumentException("bad key type " + type);
        for (JsonNode item : spec.path("items")) {
            if (!item.isObject()) throw new IllegalArgumentException("an item must be an object: " + item);
            ObjectNode copy = (ObjectNode) item.deepCopy();
            Values.checkItem(copy);
            t.items.put(t.keyOf(copy, false), copy);
        }
        return t;
    }

    boolean isKey(String attr) {
        return attr.equals(hashName) || attr.equals(rangeName);
    }

    /**
     * Canonical identity of the item with these key attributes. With {@code exactKey} the node is a
     * request "Key" and must hold only the key attributes; otherwise it is a whole item.
     */
    String keyOf(ObjectNode attrs, boolean exactKey) {
        String k = Values.canonical(keyPart(attrs, hashName, hashType, exactKey));
        if (rangeName != null) k += "\n" + Values.canonical(keyPart(attrs, rangeName, rangeType, exactKey));
        if (exactKey && attrs.size() != (rangeName == null ? 1 : 2))
            throw invalid("The provided key element does not match the schema");
        return k;
    }

    private static JsonNode keyPart(ObjectNode attrs, String name, String type, boolean exactKey) {
        JsonNode v = attrs.get(name);
        if (v == null || v.size() != 1 || !v.has(type)) {
            if (exactKey) throw invalid("The provided key element does not match the schema");
            throw invalid(v == null ? "One or more parameter values were invalid: Missing the key " + name + " in the item"
                    : "One or more parameter values were invalid: Type mismatch for key " + name + " expected: " + type
                    + " actual: " + Values.type(v));
        }
        Values.check(v, name);
        if (!type.equals("N") && v.get(type).asText().isEmpty())
            throw invalid("One or more parameter values are not valid. The AttributeValue for a key attribute "
                    + "cannot contain an empty string value. Key: " + name);
        return v;
    }

    ObjectNode keyAttributes(ObjectNode item) {
        ObjectNode key = JSON.createObjectNode();
        key.set(hashName, item.get(hashName).deepCopy());
        if (rangeName != null) key.set(rangeName, item.get(rangeName).deepCopy());
        return key;
    }
}
