/** Stand-in for Amazon DynamoDB: a small in-process server that speaks DynamoDB's JSON protocol
 * (API 2012-08-10) on a loopback port, for the plug-in's tests and example. Not the real service.
 *
 * <p>It answers POST / with {@code X-Amz-Target: DynamoDB_20120810.<Operation>} for DescribeTable,
 * GetItem, PutItem, UpdateItem, DeleteItem, Query, Scan and BatchWriteItem, using the legacy
 * parameters (Key, AttributeUpdates, Expected, KeyConditions, AttributesToGet) that the plug-in
 * sends. Requests must carry an AWS4-HMAC-SHA256 Authorization header; the signature itself is
 * not checked. Tables and starting items come from a JSON data file.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DynamoDBServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String TARGET_PREFIX = "DynamoDB_20120810.";
    private static final String DYNAMO = "com.amazonaws.dynamodb.v20120810#";
    private static final String CORAL = "com.amazon.coral.service#";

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
    /** The store; every operation synchronizes on it. */
    private final Map<String, Table> tables;
    private volatile String lastAccessKey;

    private DynamoDBServer(HttpServer http, ExecutorService pool, Map<String, Table> tables) {
        this.http = http;
        this.pool = pool;
        this.tables = tables;
    }

    /** Binds an ephemeral loopback port, loads the data file and starts serving. */
    public static DynamoDBServer start(File dataFile) throws IOException {
        Map<String, Table> tables = new HashMap<>();
        JsonNode root = JSON.readTree(dataFile);
        for (JsonNode spec : root.path("tables")) {
            for (JsonNode prefix : root.path("prefixes")) {
                Table t = new Table(prefix.asText(), spec);
                tables.put(t.name, t);
            }
        }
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

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            JsonNode reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = dispatch(exchange.getRequestHeaders(), body);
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

    private JsonNode dispatch(Headers headers, byte[] body) throws IOException {
        String auth = headers.getFirst("Authorization");
        // Only the header prefix and a non-empty access key id are checked; unlike DynamoDB, the
        // signature is never verified.
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256"))
            throw new Failure(400, CORAL + "MissingAuthenticationTokenException", "Request is missing Authentication Token");
        String accessKey = accessKeyOf(auth);
        if (accessKey.isEmpty())
            throw new Failure(400, CORAL + "UnrecognizedClientException", "The security token included in the request is invalid.");
        lastAccessKey = accessKey;

        String target = String.valueOf(headers.getFirst("X-Amz-Target"));
        ObjectNode req = (ObjectNode) JSON.readTree(body);
        synchronized (tables) {
            switch (target.substring(target.indexOf('.') + 1)) {
                case "DescribeTable": return describeTable(req);
                case "GetItem": return getItem(req);
                case "PutItem": return putItem(req);
                case "UpdateItem": return updateItem(req);
                case "DeleteItem": return deleteItem(req);
                case "Query": return query(req);
                case "Scan": return scan(req);
                case "BatchWriteItem": return batchWriteItem(req);
                default: throw invalid("Unsupported operation: " + target);
            }
        }
    }

    /** "AWS4-HMAC-SHA256 Credential=AKID/date/region/service/aws4_request, ..." -> "AKID". */
    private static String accessKeyOf(String auth) {
        int at = auth.indexOf("Credential=");
        return at < 0 ? "" : auth.substring(at + "Credential=".length()).split("[/, ]", 2)[0];
    }

    // ---------------------------------------------------------------- operations

    private Table table(String name) {
        Table t = tables.get(name);
        if (t == null)
            throw new Failure(400, DYNAMO + "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        return t;
    }

    private Table table(ObjectNode req) {
        return table(req.path("TableName").asText());
    }

    /** {} or {"Attributes": attrs} when there is something to return. */
    private static ObjectNode attributes(ObjectNode attrs) {
        ObjectNode out = JSON.createObjectNode();
        if (attrs != null) out.set("Attributes", attrs);
        return out;
    }

    private JsonNode describeTable(ObjectNode req) {
        Table t = table(req);
        ObjectNode out = JSON.createObjectNode();
        ObjectNode d = out.putObject("Table");
        // Gives only the name and ACTIVE status; DynamoDB also returns the key schema, attribute
        // definitions and other table details.
        d.put("TableName", t.name).put("TableStatus", "ACTIVE");
        return out;
    }

    private JsonNode getItem(ObjectNode req) {
        Table t = table(req);
        ObjectNode item = t.items.get(t.keyOf((ObjectNode) req.get("Key")));
        ObjectNode out = JSON.createObjectNode();
        if (item != null) out.set("Item", Values.project(item, req.get("AttributesToGet")));
        return out;
    }

    private JsonNode putItem(ObjectNode req) {
        Table t = table(req);
        ObjectNode item = (ObjectNode) req.get("Item");
        String key = t.keyOf(item);
        checkExpected(req, t.items.get(key));
        t.items.put(key, item);
        // ReturnValues is ignored here, while DynamoDB's PutItem and DeleteItem can return the old
        // item with ALL_OLD.
        return attributes(null);
    }

    private JsonNode deleteItem(ObjectNode req) {
        Table t = table(req);
        String key = t.keyOf((ObjectNode) req.get("Key"));
        checkExpected(req, t.items.get(key));
        t.items.remove(key);
        return attributes(null);
    }

    /** Changes the item, or creates it when absent, as DynamoDB does. */
    private JsonNode updateItem(ObjectNode req) {
        Table t = table(req);
        ObjectNode key = (ObjectNode) req.get("Key");
        String keyString = t.keyOf(key);
        ObjectNode old = t.items.get(keyString);
        checkExpected(req, old);
        ObjectNode item = old != null ? old.deepCopy() : key.deepCopy();
        for (Iterator<Map.Entry<String, JsonNode>> it = req.path("AttributeUpdates").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> u = it.next();
            if (t.isKey(u.getKey()))
                throw invalid("One or more parameter values were invalid: Cannot update attribute " + u.getKey()
                        + ". This attribute is part of the key");
            Values.applyUpdate(item, u.getKey(), u.getValue());
        }
        t.items.put(keyString, item);
        // Only ReturnValues ALL_NEW returns attributes; DynamoDB also honours ALL_OLD, UPDATED_OLD
        // and UPDATED_NEW.
        return attributes("ALL_NEW".equals(req.path("ReturnValues").asText()) ? item : null);
    }

    /** Legacy "Expected" conditions; throws ConditionalCheckFailedException when one does not hold. */
    private static void checkExpected(ObjectNode req, ObjectNode item) {
        for (Iterator<Map.Entry<String, JsonNode>> it = req.path("Expected").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!Values.expectationHolds(e.getValue(), item == null ? null : item.get(e.getKey())))
                throw new Failure(400, DYNAMO + "ConditionalCheckFailedException", "The conditional request failed");
        }
    }

    /** Items whose key attributes equal the KeyConditions (EQ), in range key order; the hash key must be among them. */
    private JsonNode query(ObjectNode req) {
        Table t = table(req);
        if (!req.path("KeyConditions").has(t.hashName))
            throw invalid("Query condition missed key schema element: " + t.hashName);
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode item : t.items.values()) {
            boolean match = true;
            for (Iterator<Map.Entry<String, JsonNode>> it = req.path("KeyConditions").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> c = it.next();
                // Each condition is tested for equality with its first value whatever its
                // ComparisonOperator says; DynamoDB also evaluates LT, GT, BETWEEN, BEGINS_WITH
                // and the rest on the range key.
                match &= Values.same(item.get(c.getKey()), c.getValue().path("AttributeValueList").get(0));
            }
            if (match) hits.add(item);
        }
        // Results always come in ascending range order; ScanIndexForward = false, which reverses
        // them in DynamoDB, is ignored.
        if (t.rangeName != null) hits.sort((a, b) -> Values.compare(a.get(t.rangeName), b.get(t.rangeName)));
        return page(t, hits, indexAfter(t, hits, req), req);
    }

    private JsonNode scan(ObjectNode req) {
        Table t = table(req);
        List<ObjectNode> all = new ArrayList<>(t.items.values());
        // ScanFilter is not applied, unlike in DynamoDB.
        return page(t, all, indexAfter(t, all, req), req);
    }

    /** Index just after the item named by ExclusiveStartKey (0 without one; the end if it is unknown). */
    private static int indexAfter(Table t, List<ObjectNode> items, ObjectNode req) {
        if (!req.hasNonNull("ExclusiveStartKey")) return 0;
        String start = t.keyOf((ObjectNode) req.get("ExclusiveStartKey"));
        for (int i = 0; i < items.size(); i++)
            if (t.keyOf(items.get(i)).equals(start)) return i + 1;
        return items.size();
    }

    /** One page of a Query or Scan result, from index {@code from}, honouring Limit, Select and AttributesToGet. */
    private static JsonNode page(Table t, List<ObjectNode> items, int from, ObjectNode req) {
        int limit = req.path("Limit").asInt(Integer.MAX_VALUE);
        int to = (int) Math.min((long) from + limit, items.size());
        ObjectNode out = JSON.createObjectNode();
        if (!"COUNT".equals(req.path("Select").asText())) {
            ArrayNode list = out.putArray("Items");
            for (ObjectNode item : items.subList(from, to)) list.add(Values.project(item, req.get("AttributesToGet")));
        }
        // Count always equals ScannedCount and no 1 MB page cap applies; in DynamoDB ScannedCount
        // counts items read before filtering and a page also ends at 1 MB.
        out.put("Count", to - from).put("ScannedCount", to - from);
        if (to < items.size()) out.set("LastEvaluatedKey", t.keyAttributes(items.get(to - 1)));
        return out;
    }

    /** Deletes the keys of each DeleteRequest; at most 25 requests, all processed. */
    private JsonNode batchWriteItem(ObjectNode req) {
        int total = 0;
        for (JsonNode writes : req.path("RequestItems")) total += writes.size();
        if (total > 25) throw invalid("Too many items requested for the BatchWriteItem call (at most 25)");
        for (Iterator<Map.Entry<String, JsonNode>> it = req.path("RequestItems").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            Table t = table(entry.getKey());
            for (JsonNode w : entry.getValue()) {
                // Only DeleteRequest entries are acted on; DynamoDB's BatchWriteItem also takes
                // PutRequest entries.
                t.items.remove(t.keyOf((ObjectNode) w.path("DeleteRequest").get("Key")));
            }
        }
        ObjectNode out = JSON.createObjectNode();
        out.putObject("UnprocessedItems");
        return out;
    }
}
