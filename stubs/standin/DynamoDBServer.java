/** Stand-in for Amazon DynamoDB: a small in-process server that speaks DynamoDB's JSON protocol
 * (API 2012-08-10) on a loopback port, for the plug-in's tests and example. Not the real service.
 *
 * <p>It answers POST / with {@code X-Amz-Target: DynamoDB_20120810.<Operation>} for DescribeTable,
 * GetItem, PutItem, UpdateItem, DeleteItem, Query, Scan and BatchWriteItem, using the legacy
 * parameters (Key, AttributeUpdates, Expected, KeyConditions, AttributesToGet). Expression
 * parameters are refused. Requests must carry an AWS4-HMAC-SHA256 Authorization header; the
 * signature itself is not checked. Tables and starting items come from a JSON data file.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DynamoDBServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String TARGET_PREFIX = "DynamoDB_20120810.";
    private static final String DYNAMO = "com.amazonaws.dynamodb.v20120810#";
    private static final String CORAL = "com.amazon.coral.service#";
    /** Request fields of the expression-based API, which this stand-in does not implement. */
    private static final List<String> UNSUPPORTED = List.of("ConditionExpression", "UpdateExpression",
            "KeyConditionExpression", "FilterExpression", "ProjectionExpression", "ScanFilter", "QueryFilter",
            "IndexName", "Segment", "TotalSegments");

    /** A DynamoDB error reply: HTTP status, "__type" and message. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String type;

        Failure(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    static Failure invalid(String message) {
        return new Failure(400, DYNAMO + "ValidationException", message);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    /** The store; every operation synchronizes on it. Stored items are never changed in place (an update
     *  replaces the item with a changed copy), so replies that share them can be written outside the lock. */
    private final Map<String, Table> tables;
    private volatile String lastAccessKey;

    private DynamoDBServer(HttpServer http, ExecutorService pool, Map<String, Table> tables) {
        this.http = http;
        this.pool = pool;
        this.tables = tables;
    }

    /** Binds an ephemeral loopback port, loads the data file and starts serving. */
    public static DynamoDBServer start(File dataFile) throws IOException {
        Map<String, Table> tables = loadTables(dataFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dynamodb-standin");
            t.setDaemon(true);
            return t;
        });
        DynamoDBServer server = new DynamoDBServer(http, pool, tables);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public String endpoint() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Access key id of the last request that passed the authentication check, or null. */
    public String lastAccessKey() {
        return lastAccessKey;
    }

    // ---------------------------------------------------------------- data file

    private static Map<String, Table> loadTables(File dataFile) throws IOException {
        JsonNode root = JSON.readTree(dataFile);
        List<String> prefixes = new ArrayList<>();
        root.path("prefixes").forEach(p -> prefixes.add(p.asText()));
        if (prefixes.isEmpty()) prefixes.add("");
        Map<String, Table> tables = new HashMap<>();
        try {
            for (JsonNode spec : root.path("tables")) {
                for (String prefix : prefixes) {
                    Table t = Table.fromSpec(prefix, spec);
                    tables.put(t.name, t);
                }
            }
        } catch (Failure | IllegalArgumentException e) {
            throw new IOException("Bad DynamoDB stand-in data file " + dataFile + ": " + e.getMessage(), e);
        }
        return tables;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            JsonNode reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = dispatch(exchange.getRequestMethod(), exchange.getRequestHeaders(), body);
            } catch (Failure f) {
                status = f.status;
                reply = error(f.type, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                reply = error(DYNAMO + "InternalServerError", "Internal server error: " + e);
            }
            byte[] out = JSON.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
            exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } finally {
            exchange.close();
        }
    }

    private static ObjectNode error(String type, String message) {
        return JSON.createObjectNode().put("__type", type).put("message", message);
    }

    private JsonNode dispatch(String method, Headers headers, byte[] body) {
        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256"))
            throw new Failure(400, CORAL + "MissingAuthenticationTokenException", "Request is missing Authentication Token");
        String accessKey = accessKeyOf(auth);
        if (accessKey.isEmpty())
            throw new Failure(400, CORAL + "UnrecognizedClientException", "The security token included in the request is invalid.");
        lastAccessKey = accessKey;

        String target = headers.getFirst("X-Amz-Target");
        if (!"POST".equals(method) || target == null || !target.startsWith(TARGET_PREFIX))
            throw invalid("Expected a POST with an X-Amz-Target header of " + TARGET_PREFIX + "<Operation>");
        ObjectNode req;
        try {
            JsonNode parsed = JSON.readTree(body);
            if (!parsed.isObject()) throw invalid("The request body must be a JSON object");
            req = (ObjectNode) parsed;
        } catch (IOException e) {
            throw invalid("The request body is not valid JSON");
        }
        for (String field : UNSUPPORTED)
            if (req.hasNonNull(field)) throw invalid(field + " is not supported by this DynamoDB stand-in");

        String op = target.substring(TARGET_PREFIX.length());
        synchronized (tables) {
            switch (op) {
                case "DescribeTable": return describeTable(req);
                case "GetItem": return getItem(req);
                case "PutItem": return putItem(req);
                case "UpdateItem": return updateItem(req);
                case "DeleteItem": return deleteItem(req);
                case "Query": return query(req);
                case "Scan": return scan(req);
                case "BatchWriteItem": return batchWriteItem(req);
                default: throw invalid("Unsupported operation: " + op);
            }
        }
    }

    /** "AWS4-HMAC-SHA256 Credential=AKID/date/region/service/aws4_request, ..." -> "AKID". */
    private static String accessKeyOf(String auth) {
        int at = auth.indexOf("Credential=");
        if (at < 0) return "";
        String rest = auth.substring(at + "Credential=".length());
        int end = rest.length();
        for (char c : new char[] {'/', ',', ' '}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        return rest.substring(0, end).trim();
    }

    // ---------------------------------------------------------------- operations

    private Table table(String name) {
        if (name == null || name.isEmpty()) throw invalid("TableName is required");
        Table t = tables.get(name);
        if (t == null)
            throw new Failure(400, DYNAMO + "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        return t;
    }

    private Table table(ObjectNode req) {
        return table(req.path("TableName").asText(null));
    }

    static ObjectNode object(JsonNode parent, String field) {
        JsonNode n = parent.get(field);
        if (n == null || !n.isObject()) throw invalid(field + " is required and must be an object");
        return (ObjectNode) n;
    }

    private static String returnValues(ObjectNode req, String... allowed) {
        String rv = req.path("ReturnValues").asText("NONE");
        if (!List.of(allowed).contains(rv)) throw invalid("ReturnValues " + rv + " is not valid for this operation");
        return rv;
    }

    /** {} or {"Attributes": attrs} when there is something to return. */
    private static ObjectNode attributes(ObjectNode attrs) {
        ObjectNode out = JSON.createObjectNode();
        if (attrs != null && attrs.size() > 0) out.set("Attributes", attrs);
        return out;
    }

    private JsonNode describeTable(ObjectNode req) {
        Table t = table(req);
        ObjectNode out = JSON.createObjectNode();
        ObjectNode d = out.putObject("Table");
        d.put("TableName", t.name).put("TableStatus", "ACTIVE");
        ArrayNode schema = d.putArray("KeySchema");
        ArrayNode defs = d.putArray("AttributeDefinitions");
        schema.addObject().put("AttributeName", t.hashName).put("KeyType", "HASH");
        defs.addObject().put("AttributeName", t.hashName).put("AttributeType", t.hashType);
        if (t.rangeName != null) {
            schema.addObject().put("AttributeName", t.rangeName).put("KeyType", "RANGE");
            defs.addObject().put("AttributeName", t.rangeName).put("AttributeType", t.rangeType);
        }
        d.put("ItemCount", t.items.size());
        return out;
    }

    private JsonNode getItem(ObjectNode req) {
        Table t = table(req);
        ObjectNode item = t.items.get(t.keyOf(object(req, "Key"), true));
        ObjectNode out = JSON.createObjectNode();
        if (item != null) out.set("Item", Values.project(item, req.get("AttributesToGet")));
        return out;
    }

    private JsonNode putItem(ObjectNode req) {
        Table t = table(req);
        String rv = returnValues(req, "NONE", "ALL_OLD");
        ObjectNode item = object(req, "Item").deepCopy();
        Values.checkItem(item);
        String key = t.keyOf(item, false);
        ObjectNode old = t.items.get(key);
        checkExpected(req, old);
        t.items.put(key, item);
        return attributes("ALL_OLD".equals(rv) ? old : null);
    }

    private JsonNode deleteItem(ObjectNode req) {
        Table t = table(req);
        String rv = returnValues(req, "NONE", "ALL_OLD");
        String key = t.keyOf(object(req, "Key"), true);
        ObjectNode old = t.items.get(key);
        checkExpected(req, old);
        t.items.remove(key);
        return attributes("ALL_OLD".equals(rv) ? old : null);
    }

    private JsonNode updateItem(ObjectNode req) {
        Table t = table(req);
        String rv = returnValues(req, "NONE", "ALL_OLD", "ALL_NEW", "UPDATED_OLD", "UPDATED_NEW");
        ObjectNode key = object(req, "Key");
        String keyString = t.keyOf(key, true);
        JsonNode updates = req.hasNonNull("AttributeUpdates") ? object(req, "AttributeUpdates") : JSON.createObjectNode();
        ObjectNode old = t.items.get(keyString);
        ObjectNode item = old != null ? old.deepCopy() : key.deepCopy(); // upsert
        for (Iterator<Map.Entry<String, JsonNode>> it = updates.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> u = it.next();
            if (t.isKey(u.getKey()))
                throw invalid("One or more parameter values were invalid: Cannot update attribute " + u.getKey()
                        + ". This attribute is part of the key");
            Values.applyUpdate(item, u.getKey(), u.getValue());
        }
        checkExpected(req, old);
        t.items.put(keyString, item);
        switch (rv) {
            case "ALL_NEW": return attributes(item);
            case "ALL_OLD": return attributes(old);
            case "UPDATED_NEW": return attributes(Values.pick(item, updates));
            case "UPDATED_OLD": return attributes(old == null ? null : Values.pick(old, updates));
            default: return attributes(null);
        }
    }

    /** Legacy "Expected" conditions; throws ConditionalCheckFailedException when they do not hold. */
    private static void checkExpected(ObjectNode req, ObjectNode item) {
        if (!req.hasNonNull("Expected")) return;
        ObjectNode expected = object(req, "Expected");
        boolean any = "OR".equals(req.path("ConditionalOperator").asText("AND"));
        boolean result = !any;
        for (Iterator<Map.Entry<String, JsonNode>> it = expected.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            boolean holds = Values.expectationHolds(e.getValue(), item == null ? null : item.get(e.getKey()));
            result = any ? result || holds : result && holds;
        }
        if (!result) throw new Failure(400, DYNAMO + "ConditionalCheckFailedException", "The conditional request failed");
    }

    private JsonNode query(ObjectNode req) {
        Table t = table(req);
        ObjectNode conditions = object(req, "KeyConditions");
        for (Iterator<String> names = conditions.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            if (!t.isKey(name)) throw invalid("Query key condition not supported: " + name + " is not a key attribute");
        }
        JsonNode hashCondition = conditions.get(t.hashName);
        if (hashCondition == null || !"EQ".equals(hashCondition.path("ComparisonOperator").asText()))
            throw invalid("Query condition missed key schema element: " + t.hashName);
        JsonNode hashValue = Values.operands(hashCondition, 1, t.hashType).get(0);
        JsonNode rangeCondition = t.rangeName == null ? null : conditions.get(t.rangeName);

        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode item : t.items.values())
            if (Values.same(item.get(t.hashName), hashValue)
                    && (rangeCondition == null || Values.keyConditionHolds(rangeCondition, t.rangeType, item.get(t.rangeName))))
                hits.add(item);
        boolean forward = req.path("ScanIndexForward").asBoolean(true);
        int from = 0;
        if (t.rangeName != null) {
            hits.sort((a, b) -> Values.compare(a.get(t.rangeName), b.get(t.rangeName)));
            if (!forward) Collections.reverse(hits);
            if (req.hasNonNull("ExclusiveStartKey")) {
                ObjectNode start = object(req, "ExclusiveStartKey");
                t.keyOf(start, true);
                // resume by range position, so it works even if the start item is gone
                while (from < hits.size()) {
                    int c = Values.compare(hits.get(from).get(t.rangeName), start.get(t.rangeName));
                    if (forward ? c > 0 : c < 0) break;
                    from++;
                }
            }
        } else {
            from = indexAfter(t, hits, req);
        }
        return page(t, hits, from, req);
    }

    private JsonNode scan(ObjectNode req) {
        Table t = table(req);
        List<ObjectNode> all = new ArrayList<>(t.items.values());
        return page(t, all, indexAfter(t, all, req), req);
    }

    /** Index just after the item named by ExclusiveStartKey (0 without one; the end if it is unknown). */
    private static int indexAfter(Table t, List<ObjectNode> items, ObjectNode req) {
        if (!req.hasNonNull("ExclusiveStartKey")) return 0;
        String start = t.keyOf(object(req, "ExclusiveStartKey"), true);
        for (int i = 0; i < items.size(); i++)
            if (t.keyOf(items.get(i), false).equals(start)) return i + 1;
        return items.size();
    }

    /** One page of a Query or Scan result, from index {@code from}, honouring Limit, Select and AttributesToGet. */
    private static JsonNode page(Table t, List<ObjectNode> items, int from, ObjectNode req) {
        int limit = req.hasNonNull("Limit") ? req.get("Limit").asInt() : Integer.MAX_VALUE;
        if (limit < 1) throw invalid("Limit must be at least 1");
        int to = (int) Math.min((long) from + limit, items.size());
        ObjectNode out = JSON.createObjectNode();
        if (!"COUNT".equals(req.path("Select").asText())) {
            ArrayNode list = out.putArray("Items");
            for (ObjectNode item : items.subList(from, to)) list.add(Values.project(item, req.get("AttributesToGet")));
        }
        out.put("Count", to - from).put("ScannedCount", to - from);
        if (to < items.size() && to > from) out.set("LastEvaluatedKey", t.keyAttributes(items.get(to - 1)));
        return out;
    }

    private JsonNode batchWriteItem(ObjectNode req) {
        ObjectNode requestItems = object(req, "RequestItems");
        int total = 0;
        for (JsonNode writes : requestItems) total += writes.size();
        if (requestItems.size() == 0 || total == 0) throw invalid("RequestItems must not be empty");
        if (total > 25) throw invalid("Too many items requested for the BatchWriteItem call (at most 25)");
        // Validate everything first, then apply, so a bad request changes nothing.
        List<Runnable> apply = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = requestItems.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            Table t = table(entry.getKey());
            if (!entry.getValue().isArray() || entry.getValue().isEmpty())
                throw invalid("The write list for table " + t.name + " must be a non-empty array");
            for (JsonNode w : entry.getValue()) {
                String key;
                if (w.hasNonNull("PutRequest")) {
                    ObjectNode item = object(w.get("PutRequest"), "Item").deepCopy();
                    Values.checkItem(item);
                    key = t.keyOf(item, false);
                    apply.add(() -> t.items.put(key, item));
                } else if (w.hasNonNull("DeleteRequest")) {
                    key = t.keyOf(object(w.get("DeleteRequest"), "Key"), true);
                    apply.add(() -> t.items.remove(key));
                } else {
                    throw invalid("Each write request must have a PutRequest or a DeleteRequest");
                }
                if (!seen.add(t.name + "\n" + key)) throw invalid("Provided list of item keys contains duplicates");
            }
        }
        apply.forEach(Runnable::run);
        ObjectNode out = JSON.createObjectNode();
        out.putObject("UnprocessedItems");
        return out;
    }
}
