/*
 * Checks RQLClient against the test database. It covers joined, aggregated and listed queries,
 * comparison filters, compound and mapTo filters, transactional saves, and the error messages for
 * bad queries and invalid rows. setUp configures two entities with column validations and saves
 * three customers and three purchase orders, and the tests share these rows along with any they
 * add.
 */
package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RDMLRequest;
import com.ralnelix.simpler.core.rql.REntityConfig;
import com.ralnelix.simpler.core.rql.RQLManager;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RQLClientTest {

    /**
     * One client serves every test, and the database is reset only in setUp, so rows added by one
     * test stay visible to the others.
     */
    private static final RQLClient client = new RQLClient();
    private static String aliceId;

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.reset();
        // The customer config drives the validation messages checked later: a custom minCharacters
        // message, a mandatory name, email format, a maximum score, minimum values and a
        // dd-MM-yyyy date.
        RQLManager.initialize(Map.of("customer", REntityConfig.from("""
                {"entity": "customer", "isApi": false, "columns": {
                    "name": {"type": "string", "validations": {"isMandatory": true,
                        "minCharacters": {"value": 3, "errorMessage": "Name is too short"}}},
                    "email": {"type": "string", "validations": {"isEmail": true}},
                    "score": {"type": "number", "validations": {"maxValue": 10}},
                    "rate": {"type": "decimal", "validations": {"minValue": 1.5}},
                    "visits": {"type": "integer", "validations": {"minValue": 1}},
                    "joinedOn": {"type": "date", "validations": {}}}}"""),
                "purchaseOrder", REntityConfig.from("""
                {"entity": "purchaseOrder", "isApi": false, "columns": {
                    "status": {"type": "string", "validations": {"filter": ["NEW", "PAID"]}}}}""")));
        // score, rate, visits and joinedOn are optional: rows without them are saved
        List<DBRow> customers = client.insertAny("customer", List.of(
                Map.of("name", "Alice", "email", "alice@example.com"),
                Map.of("name", "Bob", "email", "bob@example.com"),
                Map.of("name", "Carol", "email", "carol@sample.org")));
        // a save is committed: a connection of its own sees it
        assertEquals(List.of("3"), TestDatabase.committed("SELECT COUNT(*) FROM CUSTOMER"));
        // Index 0 is taken as Alice and index 1 as Bob, the order in which the rows were given.
        aliceId = (String) customers.get(0).get("id");
        String bobId = (String) customers.get(1).get("id");
        // Alice gets a NEW 10 and a PAID 20, Bob gets a PAID 5, and Carol has none.
        client.insertAny("purchaseOrder", List.of(
                Map.of("customerId", aliceId, "amount", 10, "status", "NEW"),
                Map.of("customerId", aliceId, "amount", 20, "status", "PAID"),
                Map.of("customerId", bobId, "amount", 5, "status", "PAID")));
    }

    @Test
    void queryJoinsCountsAndListsTheMatchingRows() {
        // ":1" and ":2" bind to Alice and Bob beside the literal Carol. Carol's email lacks
        // "example", so only Alice and Bob pass, and "EXAMPLE" matching lowercase addresses shows
        // that contains ignores case.
        List<DBRow> rows = client.query("""
                {"entity": "customer",
                 "columns": {"name": true, "email": true,
                    "paidCount": {"count": {"id": "purchaseOrder", "filters": {"status": "PAID"}}},
                    "paidTotal": {"sum": {"amount": "purchaseOrder", "filters": {"status": "PAID"}}},
                    "orders": {"listOf": {"entity": "purchaseOrder", "columns": {"amount": true}, "orderBy": {"amount": "asc"}}}},
                 "filters": {"name": {"anyOf": [":1", ":2", "Carol"]}, "email": {"contains": "EXAMPLE"}},
                 "orderBy": {"name": "asc"}}""", List.of("Alice", "Bob"));

        assertEquals(List.of("Alice", "Bob"), rows.stream().map(r -> r.get("name")).toList());
        // Only Alice's 20 is PAID, so her count is 1 and her sum is 20.
        assertEquals(1, ((Number) rows.get(0).get("paidCount")).intValue());
        // compareTo ignores the decimal scale, which BigDecimal equals would not.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) rows.get(0).get("paidTotal")));
        List<DBRow> aliceOrders = RQLUtils.toList(rows.get(0).get("orders"));
        // The listOf is ordered by amount ascending, giving 10 then 20.
        assertEquals(List.of(10, 20), aliceOrders.stream().map(o -> ((BigDecimal) o.get("amount")).intValue()).toList());

        // status is renamed orderStatus, and customerName is read from the joined customer's name.
        List<DBRow> orders = client.query("""
                {"entity": "purchaseOrder",
                 "columns": {"amount": true, "status": {"as": "orderStatus"}, "customerName": {"name": "customer"}},
                 "filters": {"customerName": "Alice", "OR": [{"status": "PAID"}, {"amount": {"isNull": true}}]}}""", List.of());
        // Alice's orders are 10 NEW and 20 PAID, and neither amount is null, so only the PAID one
        // passes the OR.
        assertEquals(1, orders.size());
        assertEquals("PAID", orders.get(0).get("orderStatus"));
        assertEquals("Alice", orders.get(0).get("customerName"));
    }

    @Test
    void comparisonsRangesNoneOfAggregatesAndFilterValidation() {
        // Zoe's four orders below are the only rows this test's queries reach.
        String zoeId = (String) client.insertAny("customer", Map.of("name", "Zoe")).get(0).get("id");
        client.insertAny("purchaseOrder", List.of(
                Map.of("customerId", zoeId, "amount", 30, "status", "NEW"),
                Map.of("customerId", zoeId, "amount", 50, "status", "NEW"),
                Map.of("customerId", zoeId, "amount", 60, "status", "PAID"),
                Map.of("customerId", zoeId, "amount", 90, "status", "PAID")));
        // LOST is not in the status filter list, so the row is refused and the message lists the
        // accepted values.
        assertEquals("Status is an invalid value, only [NEW, PAID] are accepted", assertThrows(RuntimeException.class,
                () -> client.insertAny("purchaseOrder", Map.of("customerId", zoeId, "amount", 1, "status", "LOST"))).getMessage());

        List<DBRow> orders = client.query("""
                {"entity": "purchaseOrder", "columns": {"customerId": true, "amount": true, "status": true},
                 "filters": {"customerId": ":1", "status": {"noneOf": ["NEW"]},
                    "AND": [{"amount": {"greaterThan": 30}}, {"amount": {"between": [20, 70]}}]}}""", List.of(zoeId));
        // noneOf NEW leaves 60 and 90, greaterThan 30 keeps both, and between 20 and 70 keeps only
        // 60.
        assertEquals(List.of(60), orders.stream().map(o -> ((BigDecimal) o.get("amount")).intValue()).toList());

        DBRow zoe = client.query("""
                {"entity": "customer", "columns": {"name": true,
                    "average": {"avg": {"amount": "purchaseOrder", "filters": {}}},
                    "least": {"min": {"amount": "purchaseOrder", "filters": {}}},
                    "most": {"max": {"amount": "purchaseOrder", "filters": {}}}},
                 "filters": {"name": "Zoe"}}""", List.of()).get(0);
        // Over 30, 50, 60 and 90 the average is 230 / 4 = 57.5, the least is 30 and the most is
        // 90; the refused LOST order is not among them.
        assertEquals(List.of(57.5, 30.0, 90.0), List.of("average", "least", "most").stream()
                .map(c -> ((Number) zoe.get(c)).doubleValue()).toList());
    }

    @Test
    void compoundMapToAndAggregateFiltersApplyEveryCondition() {
        // a compound's conditions are named as the top level's (customerName is the customer's name), and all of a map's hold
        List<DBRow> orders = client.query("""
                {"entity": "purchaseOrder", "columns": {"amount": true, "status": true, "customerName": {"name": "customer"}},
                 "filters": {"OR": [{"customerName": "Bob"}, {"amount": 20, "status": "NEW"}]}}""", List.of());
        // Bob's order of 5 matches the first branch, and no order is both 20 and NEW, since
        // Alice's 20 is PAID.
        assertEquals(List.of(5), orders.stream().map(o -> ((BigDecimal) o.get("amount")).intValue()).toList());
        // a mapTo may name no filters of its own
        assertEquals(1, client.query("""
                {"entity": "purchaseOrder", "columns": {"customerId": true, "amount": true},
                 "filters": {"customerId": {"mapTo": {"id": "customer"}}, "amount": 5}}""", List.of()).size());

        // an aggregate's filters may come before its column; a listOf's mapTo keeps its own filters beside the parent link
        List<DBRow> customers = client.query("""
                {"entity": "customer", "columns": {"name": true,
                    "paidCount": {"count": {"filters": {"status": "PAID"}, "id": "purchaseOrder"}},
                    "orders": {"listOf": {"entity": "purchaseOrder", "columns": {"id": true, "amount": true, "status": true},
                        "filters": {"amount": {"greaterThan": 1}, "status": {"anyOf": ["NEW", "PAID"]},
                            "id": {"mapTo": {"id": "purchaseOrder", "filters": {"amount": {"greaterThan": 15}}}}}}},
                    "bigOrders": {"listOf": {"entity": "purchaseOrder", "columns": {"id": true, "amount": true},
                        "filters": {"id": {"mapTo": {"id": "purchaseOrder", "filters": {"amount": {"greaterThan": 15}}}}}}}},
                 "filters": {"name": {"anyOf": ["Alice", "Bob"]}}, "orderBy": {"name": "asc"}}""", List.of());
        // Alice and Bob each have exactly one PAID order.
        assertEquals(List.of(1, 1), customers.stream().map(c -> ((Number) c.get("paidCount")).intValue()).toList());
        // Both lists keep only orders above 15: Alice's 20, and none for Bob, whose only order is
        // 5; the extra filters in orders exclude nothing further.
        for (String listOf : List.of("orders", "bigOrders")) {
            assertEquals(List.of(List.of(20), List.of()), customers.stream().map(c -> RQLUtils.<DBRow>toList(c.get(listOf)).stream()
                    .map(o -> ((BigDecimal) o.get("amount")).intValue()).toList()).toList());
        }
    }

    @Test
    void saveInsertsUpdatesAndDeletesInOneTransaction() {
        // Dave and Erin exist before the save, so the update and the delete have rows to act on.
        List<DBRow> inserted = client.insertAny("customer", List.of(Map.of("name", "Dave"), Map.of("name", "Erin")));
        client.save(RDMLRequest.create(Map.of("entity", "customer",
                "insert", List.of(Map.of("name", "Frank")),
                "update", List.of(Map.of("id", inserted.get(0).get("id"), "name", "David")),
                "delete", List.of(Map.of("id", inserted.get(1).get("id"))))));

        List<DBRow> rows = client.query("""
                {"entity": "customer", "columns": {"name": true}, "filters": {"name": {"anyOf": ["Dave", "David", "Erin", "Frank"]}}}""", List.of());
        // Dave became David, Erin was deleted and Frank was added; sorting makes the check
        // independent of row order.
        assertEquals(List.of("David", "Frank"), rows.stream().map(r -> (String) r.get("name")).sorted().toList());

        // a failing statement rolls the whole save back
        assertThrows(RuntimeException.class, () -> client.save(RDMLRequest.create(Map.of("entity", "customer",
                "insert", List.of(Map.of("name", "Gina")),
                "update", List.of(Map.of("id", "x", "noSuchColumn", "y"))))));
        // Gina must be absent even though her insert comes first in the failed request.
        assertTrue(client.query("""
                {"entity": "customer", "columns": {"name": true}, "filters": {"name": "Gina"}}""", List.of()).isEmpty());
    }

    @Test
    void errorsComeBackAsMessages() {
        // A query must name at least one filter.
        assertEquals("Specify at least one filter configuration", assertThrows(RuntimeException.class, () -> client.query("""
                {"entity": "customer", "columns": {"name": true}}""", List.of())).getMessage());
        assertTrue(assertThrows(RuntimeException.class, () -> client.query("""
                {"entity": "customer", "columns": {"name": true}, "filters": {"phone": "1"}}""", List.of()))
                .getMessage().contains("Invalid column found in filters, such as \"phone\""));
        // Insert rows must not carry an id.
        assertEquals("An id column found in insert row, which is not expected!", assertThrows(RuntimeException.class,
                () -> client.insertAny("purchaseOrder", Map.of("id", "1", "amount", 1))).getMessage());
        // Two characters is under the minimum of 3, so the configured message replaces the default
        // one.
        assertEquals("Name is too short", assertThrows(RuntimeException.class,
                () -> client.insertAny("customer", Map.of("name", "Al"))).getMessage());
        // Without an errorMessage, the default text names the column in proper case.
        assertEquals("Name is mandatory", assertThrows(RuntimeException.class,
                () -> client.insertAny("customer", Map.of("email", "a@b.co"))).getMessage());
        // Validation applies to updates as well as inserts.
        assertEquals("Email is an invalid Email Address", assertThrows(RuntimeException.class,
                () -> client.updateAny("customer", Map.of("id", aliceId, "email", "nope"))).getMessage());
        // The limit 10 is shown as the double 10.0.
        assertEquals("Score must be equal to or less than 10.0", assertThrows(RuntimeException.class,
                () -> client.insertAny("customer", Map.of("name", "Quinn", "score", 10.5))).getMessage());
        // The format is right, but 31 April does not exist, so the date is refused.
        assertEquals("Only valid Date in dd-MM-yyyy format is accepted for JoinedOn", assertThrows(RuntimeException.class,
                () -> client.insertAny("customer", Map.of("name", "Quinn", "joinedOn", "31-04-2024"))).getMessage());

        // names and sort directions become SQL text only when plain; a compound's columns are checked too
        assertEquals("Only asc or desc are allowed in orderBy, but provided [descending]", assertThrows(RuntimeException.class, () -> client.query("""
                {"entity": "customer", "columns": {"name": true}, "filters": {"name": "Bob"}, "orderBy": {"name": "descending"}}""", List.of())).getMessage());
        // The space makes the name fail camelCaseToSnakeCase's check, which produces this message.
        assertEquals("Invalid name first name, only letters, digits and _ are allowed", assertThrows(RuntimeException.class, () -> client.query("""
                {"entity": "customer", "columns": {"name": true}, "filters": {"name": "Bob"}, "orderBy": {"first name": "asc"}}""", List.of())).getMessage());
        // The mapTo entity name goes through the same check.
        assertEquals("Invalid name purchase order, only letters, digits and _ are allowed", assertThrows(RuntimeException.class, () -> client.query("""
                {"entity": "purchaseOrder", "columns": {"customerId": true}, "filters": {"customerId": {"mapTo": {"id": "purchase order", "filters": {}}}}}""", List.of())).getMessage());
        // An unknown column inside an OR branch is rejected just like one at the top level.
        assertTrue(assertThrows(RuntimeException.class, () -> client.query("""
                {"entity": "customer", "columns": {"name": true}, "filters": {"OR": [{"name": "Bob"}, {"phone": "1"}]}}""", List.of()))
                .getMessage().contains("Invalid column found in filters, such as \"phone\""));
    }
}
