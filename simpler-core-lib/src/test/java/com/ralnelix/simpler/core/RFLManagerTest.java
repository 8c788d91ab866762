/*
 * Runs RFL scripts end to end against the test database. It covers branching If steps, outputs
 * saved as variables, a cached script run twice through RFLExecutor, steps that change rows, and
 * scripts refused at registration. setUp creates one customer, Alice, with two purchase orders of
 * 10 and 20, and the tests read these rows.
 */
package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rfl.RFLCacheRegistry;
import com.ralnelix.simpler.core.rfl.RFLExecutor;
import com.ralnelix.simpler.core.rfl.RFLManger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RFLManagerTest {

    private static final RQLClient client = new RQLClient();
    private static String aliceId;

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.reset();
        // insertAny returns the saved rows, and the generated id is read from the first one.
        aliceId = (String) client.insertAny("customer", Map.of("name", "Alice")).get(0).get("id");
        client.insertAny("purchaseOrder", List.of(Map.of("customerId", aliceId, "amount", 10), Map.of("customerId", aliceId, "amount", 20)));
    }

    private static Object run(String script, Map<String, Object> request) {
        // Each call uses a fresh manager registered under purchaseOrder; the request goes in as a
        // mutable copy named "request".
        RFLManger rflManger = new RFLManger();
        rflManger.register(script, "purchaseOrder");
        return rflManger.executeStart("request", new HashMap<>(request));
    }

    @Test
    void queryBranchesOnConditionsAndEnds() {
        // The If goes to "many" only when there is more than one order and either mode is full or
        // missing is null.
        String script = """
                [{"type": "RDb.Query", "input": [{"entity": "purchaseOrder", "columns": {"amount": true, "customerId": true}, "filters": {"customerId": ":1"}}, "$.request.customerId"]},
                 {"type": "If", "params": {"conditions": {"AND": [{"condition": "gt", "input": ["$.output.size()", 1]},
                     {"OR": [{"condition": "eq", "input": ["$.request.mode", "full"]}, {"condition": "isNull", "input": ["$.request.missing"]}]}]}},
                  "return": {"True": "many", "False": "few"}},
                 {"name": "few", "type": "RError", "input": ["only ", "$.output.size()", " orders"]},
                 {"name": "many", "type": "REnd"}]""";
        // Alice has two orders and mode is full, so the run ends at many and returns the query's
        // two rows.
        assertEquals(2, ((List<?>) run(script, Map.of("customerId", aliceId, "mode", "full"))).size());
        // "none" matches no orders, so size 0 fails gt and the run ends in RError, whose message
        // joins its inputs.
        assertEquals("only 0 orders", assertThrows(RuntimeException.class, () -> run(script, Map.of("customerId", "none"))).getMessage());

        String direct = """
                [{"type": "If", "params": {"condition": "eq", "input": ["$.request.mode", "full"]}, "return": {"True": "REnd", "False": "no"}},
                 {"name": "no", "type": "RError", "input": ["not full"]}]""";
        // True returns "REnd" directly, so the run gives back the request map unchanged.
        assertEquals(Map.of("mode", "full"), run(direct, Map.of("mode", "full")));
        assertEquals("not full", assertThrows(RuntimeException.class, () -> run(direct, Map.of("mode", "part"))).getMessage());
    }

    @Test
    void expressionsReadTheNamedValueAndConditionsCompareNumbers() {
        // itemCount and item share a prefix; $.output.amount is a key of the row; a decimal 10.00 equals 10, and is not below 10
        Map<?, ?> row = (Map<?, ?>) run("""
                [{"type": "RDb.Query", "input": [{"entity": "purchaseOrder", "columns": {"amount": true, "customerId": true}, "filters": {"customerId": ":1"}}, "$.request.customerId"],
                  "extractOutputUpto": "$.output.size()", "outputAs": "itemCount", "saveOutputToVariable": true},
                 {"type": "RDb.Query", "input": [{"entity": "purchaseOrder", "columns": {"amount": true, "customerId": true}, "filters": {"customerId": ":1", "amount": 10}}, "$.request.customerId"],
                  "extractOutputUpto": "$.output.get(0)", "outputAs": "item", "saveOutputToVariable": true},
                 {"type": "If", "params": {"conditions": {"AND": [{"condition": "eq", "input": ["$.itemCount", 2]}, {"condition": "eq", "input": ["$.output.amount", 10]}]}},
                  "return": {"True": "notBelow", "False": "wrong"}},
                 {"name": "notBelow", "type": "If", "params": {"condition": "lt", "input": ["$.output.amount", 10]}, "return": {"True": "wrong", "False": "REnd"}},
                 {"name": "wrong", "type": "RError", "input": ["wrong branch"]}]""", Map.of("customerId", aliceId));
        // The result is the row taken from the second query, Alice's order of 10, reached only
        // after passing both If steps.
        assertEquals(aliceId, row.get("customerId"));
    }

    @Test
    void outputsFeedLaterFunctionsAndACachedScriptRunsAgainAsWritten() {
        // The script is cached under purchaseOrder and api, the same two keys that
        // RFLExecutor.execute is called with below.
        RFLCacheRegistry.getInstance().cache("purchaseOrder", "api", """
                [{"type": "RDb.Query", "input": [{"entity": "customer", "columns": {"name": true}, "filters": {"name": ":1"}}, "$.request.name"],
                  "outputAs": "customerId", "saveOutputToVariable": true, "extractOutputUpto": "$.output.get(0).id"},
                 {"type": "RDb.Query", "input": [{"entity": "purchaseOrder", "columns": {"amount": true, "customerId": true}, "filters": {"customerId": ":1"}}, "$.output"],
                  "extractOutputUpto": "$.output.size()"},
                 {"type": "RCode.Java", "input": ["apiScript", "Summary", {"customerId": "$.customerId", "orderCount": "$.output", "name": "$.request.name"}]}]""");
        // The first step saves Alice's id as customerId, the second counts her 2 orders, and the
        // RCode.Java step turns both into this map.
        Map<String, Object> expected = Map.of("customerId", aliceId, "text", "Alice has 2 orders");
        assertEquals(expected, new RFLExecutor().execute("purchaseOrder", "api", new HashMap<>(Map.of("name", "Alice"))));
        // A second run must give the same map, so nothing from the first run may change the cached
        // script.
        assertEquals(expected, new RFLExecutor().execute("purchaseOrder", "api", new HashMap<>(Map.of("name", "Alice"))));
    }

    @Test
    void databaseFunctionsChangeRows() {
        // Yan exists only so the script has a row to delete.
        String yanId = (String) client.insertAny("customer", Map.of("name", "Yan")).get(0).get("id");
        // The new id reaches the update as $.output and the saved order as $.newId, while the
        // delete removes Yan by the request's deleteId.
        run("""
                [{"type": "RDb.Insert", "input": ["customer", {"name": "$.request.name"}], "extractOutputUpto": "$.output.get(0).id",
                  "outputAs": "newId", "saveOutputToVariable": true},
                 {"type": "RDb.Update", "input": ["customer", {"id": "$.output", "email": "zed@example.com"}]},
                 {"type": "RDb.Save", "input": [{"entity": "purchaseOrder", "insert": [{"customerId": "$.newId", "amount": 7}]}]},
                 {"type": "RDb.Delete", "input": ["customer", {"id": "$.request.deleteId"}]}]""", Map.of("name", "Zed", "deleteId", yanId));

        List<DBRow> customers = client.query("""
                {"entity": "customer", "columns": {"name": true, "email": true, "orderCount": {"count": {"id": "purchaseOrder", "filters": {}}}},
                 "filters": {"name": {"anyOf": ["Zed", "Yan"]}}}""", List.of());
        // Yan was deleted, so only Zed remains, with the updated email and the one order of 7.
        assertEquals(1, customers.size());
        assertEquals("zed@example.com", customers.get(0).get("email"));
        assertEquals(1, ((Number) customers.get(0).get("orderCount")).intValue());
    }

    @Test
    void badScriptsAreRefusedAtRegister() {
        // Each bad script fails inside register, before any step runs.
        assertEquals("Unknown RFL function type RDb.Select", assertThrows(RuntimeException.class,
                () -> run("[{\"type\": \"RDb.Select\", \"input\": [1]}]", Map.of())).getMessage());
        // If needs a map of true and false targets, not a plain string return.
        assertTrue(assertThrows(RuntimeException.class,
                () -> run("[{\"type\": \"If\", \"params\": {\"condition\": \"eq\", \"input\": [1, 1]}, \"return\": \"RNext\"}]", Map.of()))
                .getMessage().contains("expects map with true and false keys"));
        // RDb.Insert needs exactly two inputs, an entity and a row.
        assertTrue(assertThrows(RuntimeException.class, () -> run("[{\"type\": \"RDb.Insert\", \"input\": [\"customer\"]}]", Map.of()))
                .getMessage().contains("expects 2 to 2 inputs"));
    }
}
