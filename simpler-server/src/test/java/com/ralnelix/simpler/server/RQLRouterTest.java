/*
 * Runs the server's RQL, API, config and download routes end to end against a live R2DBC database.
 * setUp reads the example config, points the schema at simpler_test, rebuilds the tables from
 * example/schema.sql, and empties the order and customer tables. It then registers the example
 * entities plus two built here and binds a WebTestClient to SimplerServer's router. All tests
 * share the client and the data. Each test therefore saves its own customer under a distinct name
 * and queries by it, rather than relying on empty tables.
 */
package com.ralnelix.simpler.server;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.rql.REntityConfig;
import com.ralnelix.simpler.core.rql.RQLManager;

import io.r2dbc.spi.Connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The routes as SimplerServer joins them, on the example config and the Oracle stand-in (database simpler_test). */
class RQLRouterTest {

    private static WebTestClient client;

    @BeforeAll
    static void setUp() throws Exception {
        // A mutable copy, so the schema property can be overridden before the connector is created
        // from it.
        Map<String, String> properties = new HashMap<>(RServerUtils.readPropertiesFile("example/config"));
        properties.put("rql.rdbc.db-schema", "simpler_test");
        RDBConnector.create(properties);
        // Splits the schema script on semicolons into trimmed, non-empty statements, e.g. "A;
        // B;\n" gives [A, B].
        List<String> statements = Arrays.stream(Files.readString(Path.of("example/schema.sql")).split(";"))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
        // One connection runs the schema statements and then the two DELETEs strictly in order,
        // since concat subscribes to each statement only after the previous one completes. Orders
        // are deleted before the customers they point to by customerId. usingWhen closes the
        // connection on completion or error, and blockLast makes setup wait until the tables are
        // ready.
        Flux.usingWhen(RDBConnector.getPool().create(), connection -> Flux.concat(Flux.fromIterable(statements)
                                .concatWith(Flux.just("DELETE FROM PURCHASE_ORDER", "DELETE FROM CUSTOMER"))
                                .map(sql -> Flux.from(connection.createStatement(sql).execute()).flatMap(r -> r.getRowsUpdated()))),
                Connection::close).blockLast();

        Map<String, REntityConfig> entities = new HashMap<>(RServerUtils.getEntityConfigsFromRQLSchemaFiles("example/config"));
        // invoice is an API entity. Its apiScript queries order amounts joined to the customer's
        // name, binding :1 to the request's customerName. It then hands the rows and the name to
        // InvoiceFile, which the download test relies on.
        entities.put("invoice", REntityConfig.from("""
                {"entity": "invoice", "isApi": true, "apiScript": [
                  {"type": "RDb.Query", "input": [{"entity": "purchaseOrder", "columns": {"amount": true, "customerName": {"name": "customer"}},
                    "filters": {"customerName": ":1"}}, "$.request.customerName"]},
                  {"type": "RCode.Java", "input": ["apiScript", "InvoiceFile", {"rows": "$.output", "name": "$.request.customerName"}]}]}"""));
        // paidOrder is not an API. Its queryScript replaces the plain query with one fixed on
        // status PAID, and its saveScript inserts the request's insert rows into purchaseOrder.
        entities.put("paidOrder", REntityConfig.from("""
                {"entity": "paidOrder", "isApi": false,
                 "queryScript": [{"type": "RDb.Query", "input": [{"entity": "purchaseOrder", "columns": {"amount": true, "status": true},
                    "filters": {"status": "PAID"}}]}],
                 "saveScript": [{"type": "RDb.Insert", "input": ["purchaseOrder", "$.request.insert"]}]}"""));
        // Registers every entity, the example ones and the two above, before the router is built.
        RQLManager.initialize(entities);
        SimplerServer.containerConfigs = RServerUtils.getAppConfigs("example/config");
        client = WebTestClient.bindToRouterFunction(new SimplerServer().route(new RQLRouter())).build();
    }

    /**
     * Sends and accepts JSON and requires HTTP 200. Errors also come back as 200 with status
     * error, so callers check the status field.
     */
    private static WebTestClient.BodyContentSpec post(String path, String body) {
        return client.post().uri(path).header("Content-Type", "application/json").header("Accept", "application/json")
                .bodyValue(body).exchange().expectStatus().isOk().expectBody();
    }

    /**
     * Inserts one customer with a fixed email and returns the generated id read from the first
     * returned row. Names under 3 characters are refused, as tested below.
     */
    private static String saveCustomer(String name) {
        byte[] body = post("/rql/save", "{\"entity\": \"customer\", \"insert\": [{\"name\": \"" + name + "\", \"email\": \"a@example.com\"}]}")
                .jsonPath("$.status").isEqualTo("success").returnResult().getResponseBody();
        return com.jayway.jsonpath.JsonPath.read(new String(body), "$.rows[0].id");
    }

    @Test
    void saveRouteInsertsUpdatesDeletesAndReportsErrors() {
        String id = saveCustomer("Hank");
        String gone = saveCustomer("Ivan");
        // One save carries an update and a delete together: Hank becomes Henry and Ivan is
        // removed. A query for all three names therefore finds only Henry.
        post("/rql/save", "{\"entity\": \"customer\", \"update\": [{\"id\": \"" + id + "\", \"name\": \"Henry\"}], \"delete\": [{\"id\": \"" + gone + "\"}]}")
                .jsonPath("$.status").isEqualTo("success");
        post("/rql/query", "{\"entity\": \"customer\", \"columns\": {\"name\": true}, \"filters\": {\"name\": {\"anyOf\": [\"Hank\", \"Henry\", \"Ivan\"]}}}")
                .jsonPath("$.rows[*].name").isEqualTo(List.of("Henry"));

        // Validation errors: a name shorter than 3 characters, and an id supplied on insert.
        post("/rql/save", "{\"entity\": \"customer\", \"insert\": [{\"name\": \"Al\"}]}")
                .jsonPath("$.status").isEqualTo("error").jsonPath("$.message").isEqualTo("Name needs at least 3 characters");
        post("/rql/save", "{\"entity\": \"customer\", \"insert\": [{\"id\": \"1\", \"name\": \"Alfred\"}]}")
                .jsonPath("$.message").isEqualTo("An id column found in insert row, which is not expected!");
    }

    @Test
    void queryRouteJoinsAggregatesAndListsAndReportsABadFilter() {
        String id = saveCustomer("Jane");
        post("/rql/save", "{\"entity\": \"purchaseOrder\", \"insert\": [{\"customerId\": \"" + id + "\", \"amount\": 4, \"status\": \"NEW\"},"
                + "{\"customerId\": \"" + id + "\", \"amount\": 6, \"status\": \"PAID\"}]}").jsonPath("$.status").isEqualTo("success");

        // Jane's two orders give orderCount 2. Sorted by amount ascending (4, then 6), their
        // statuses read NEW then PAID. The contains filter "JAN" matches Jane despite the
        // different case.
        post("/rql/query", """
                {"entity": "customer", "columns": {"name": true, "orderCount": {"count": {"id": "purchaseOrder", "filters": {}}},
                  "orders": {"listOf": {"entity": "purchaseOrder", "columns": {"status": true}, "orderBy": {"amount": "asc"}}}},
                 "filters": {"name": {"contains": "JAN"}}}""")
                .jsonPath("$.rows[0].orderCount").isEqualTo(2)
                .jsonPath("$.rows[0].orders[*].status").isEqualTo(List.of("NEW", "PAID"));
        // customerName reads the related customer's name and is filtered on directly. status is
        // returned under the alias state, and notEquals NEW leaves only the PAID order of 6.
        post("/rql/query", """
                {"entity": "purchaseOrder", "columns": {"amount": true, "customerName": {"name": "customer"}, "status": {"as": "state"}},
                 "filters": {"customerName": "Jane", "status": {"notEquals": "NEW"}}}""")
                .jsonPath("$.rows[0].state").isEqualTo("PAID").jsonPath("$.rows[0].customerName").isEqualTo("Jane");

        // A filter on a column that isn't among the requested columns is refused, and the message
        // lists the allowed ones.
        post("/rql/query", "{\"entity\": \"customer\", \"columns\": {\"name\": true}, \"filters\": {\"phone\": \"1\"}}")
                .jsonPath("$.status").isEqualTo("error")
                .jsonPath("$.message").isEqualTo("Invalid column found in filters, such as \"phone\", only [name] are allowed");
    }

    @Test
    void configRouteKeysEveryEntityByTheContainerName() {
        post("/rql/config", "{}").jsonPath("$['shop::customer'].columns.name.type").isEqualTo("string")
                .jsonPath("$['shop::orderReport'].isApi").isEqualTo(true);
    }

    @Test
    void apiAndDownloadRoutesRunTheApiScript() {
        String id = saveCustomer("Kate");
        post("/rql/save", "{\"entity\": \"purchaseOrder\", \"insert\": [{\"customerId\": \"" + id + "\", \"amount\": 3, \"status\": \"NEW\"}]}");

        // orderReport's script returns Kate's single order, and its amount of 3 comes back as 3.0.
        post("/api/orderReport", "{\"customerName\": \"Kate\"}").jsonPath("$.status").isEqualTo("success")
                .jsonPath("$.data[0].amount").isEqualTo(3.0);
        // An entity without isApi is refused by the api route.
        post("/api/customer", "{}").jsonPath("$.status").isEqualTo("error").jsonPath("$.message").isEqualTo("customer is not an API");

        // A GET to the download route runs invoice's apiScript with the query parameters as the
        // request. InvoiceFile's map becomes the attachment name and the body, so Kate with 1
        // order gives "Kate: 1 orders".
        byte[] file = client.get().uri("/download/invoice?customerName=Kate").exchange().expectStatus().isOk()
                .expectHeader().valueEquals("Content-Disposition", "attachment; filename=invoice.txt")
                .expectBody().returnResult().getResponseBody();
        assertEquals("Kate: 1 orders", new String(file));
    }

    @Test
    void queryAndSaveScriptsRunInPlaceOfThePlainQueryAndSave() {
        String id = saveCustomer("Liam");
        // Saving through paidOrder runs its saveScript, so the row goes into purchaseOrder and
        // comes back with Liam's customerId.
        post("/rql/save", "{\"entity\": \"paidOrder\", \"insert\": [{\"customerId\": \"" + id + "\", \"amount\": 9, \"status\": \"PAID\"}]}")
                .jsonPath("$.rows[0].customerId").isEqualTo(id);
        // Querying paidOrder runs its queryScript. The rows must be non-empty and all PAID,
        // whatever orders earlier tests left behind.
        post("/rql/query", "{\"entity\": \"paidOrder\"}").jsonPath("$.rows[*].status").value(statuses ->
                assertEquals(true, ((List<?>) statuses).size() > 0 && ((List<?>) statuses).stream().allMatch("PAID"::equals)));
    }
}
