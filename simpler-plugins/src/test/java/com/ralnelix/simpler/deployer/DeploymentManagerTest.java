package com.ralnelix.simpler.deployer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnelix.simpler.plugins.RFiles;
import com.ralnelix.simpler.plugins.RJson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Deploys through DeploymentManager: the platform simpler-server is a small HTTP handler answering /rql/query from
 * the tables below, the repositories are local git repositories, docker is the stand-in that the pom puts on PATH.
 */
class DeploymentManagerTest {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Everything a run creates lives under target/deploy-test, which is wiped at the start of
     * setUp.
     */
    private static final Path work = Path.of("target", "deploy-test").toAbsolutePath();
    /**
     * DOCKER_STANDIN_HOME must be set. The docker command on PATH keeps built images under images
     * and containers in the sibling containers folder.
     */
    private static final Path images = Path.of(System.getenv("DOCKER_STANDIN_HOME"), "images");
    /**
     * Rows per entity name, served by the /rql/query handler.
     */
    private static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private static HttpServer platform;
    private static String userHome;

    /**
     * Source of the java apiScript of entity report. Its package ends in report.apiScript,
     * matching the path checked in the cache.
     */
    private static final String HELLO_JAVA = """
            package com.ralnelix.simpler.server.rcode.java.report.apiScript;

            import com.ralnelix.simpler.core.rfl.types.RCode;
            import java.util.Map;

            public class Hello implements RCode {
                public Object execute(Map<String, Object> input) {
                    return Map.of("hello", input.get("name"));
                }
            }
            """;

    @BeforeAll
    static void setUp() throws Exception {
        RFiles.deleteFolderIfExists(work.toString());
        // The real home is saved before the redirect, because the core jar fallback below and
        // tearDown both need it.
        userHome = System.getProperty("user.home");
        // RFiles reads user.home on each call, so the ~/.simpler cache ends up under work/home.
        System.setProperty("user.home", work.resolve("home").toString());

        Path server = work.resolve("simpler-server");
        // Relative paths assume the tests run from the simpler-plugins module folder, with the
        // server module beside it.
        RFiles.copyFolder("../simpler-server/src/main", server.resolve("src/main").toString());
        RFiles.copyFolder("../simpler-server/assets", server.resolve("assets").toString());
        RFiles.copyFile("../simpler-server/pom.xml", server.toString());
        Path coreJar = Path.of("../simpler-core-lib/target/simpler-core-lib-1.0.0.jar");
        // A freshly built core jar is preferred. Otherwise the installed one is taken from the
        // real local Maven repository.
        if (!Files.exists(coreJar)) {
            coreJar = Path.of(userHome, ".m2/repository/com/ralnelix/simpler/simpler-core-lib/1.0.0/simpler-core-lib-1.0.0.jar");
        }
        RFiles.copyFile(coreJar.toString(), server.resolve("lib/simpler-core-lib-1.0.0").toString());
        // The plugins jar is packed from this module's compiled classes, so the server build uses
        // the current code.
        jar(Path.of("target/classes"), server.resolve("lib/simpler-plugins-1.0.1/simpler-plugins-1.0.1.jar"));
        // Committed so the deployer can clone the folder through its file URI.
        commit(server);

        Path gateway = work.resolve("simpler-api-gateway");
        RFiles.copyFolder("../stubs/simpler-api-gateway", gateway.toString());
        commit(gateway);

        // In DEV, SRV serves database DB, GW routes to SRV, and SOLO has no children and no host.
        // QA only has a component with token-2, which the deployer holding token-1 does not own.
        // UAT has no network, and PROD has no environment row.
        String network = objectMapper.writeValueAsString(Map.of(
                "DEV", List.of(
                        Map.of("id", "SRV", "type", "dcMaster", "name", "shop", "host", "127.0.0.1", "port", 8181,
                                "deployerToken", "token-1", "children", List.of("DB")),
                        Map.of("id", "DB", "type", "rdbMaster", "databaseType", "ORACLE", "host", "127.0.0.1", "port", 3306,
                                "userName", "simpler", "password", "simpler", "schemaName", "simpler", "deployerToken", "token-1"),
                        Map.of("id", "GW", "type", "apiRouter", "name", "gateway", "port", 8282, "deployerToken", "token-1",
                                "children", List.of("SRV")),
                        Map.of("id", "SOLO", "type", "dcMaster", "name", "solo", "port", 8183, "deployerToken", "token-1")),
                "QA", List.of(Map.of("id", "SRV", "type", "dcMaster", "deployerToken", "token-2"))));
        tables.put("project", List.of(Map.of("id", "PRJ", "projectName", "Shop", "userId", "U1")));
        tables.put("environment", List.of(env("DEV"), env("QA"), env("UAT")));
        tables.put("deploymentNetwork", List.of(Map.of("projectId", "PRJ", "networkScript", network)));
        // Containers K1 and K2 tie SRV and SOLO to the project. row() puts every entity row in K1,
        // so all of them are built into SRV.
        tables.put("container", List.of(Map.of("id", "K1", "dcMasterId", "SRV", "projectId", "PRJ"),
                Map.of("id", "K2", "dcMasterId", "SOLO", "projectId", "PRJ")));
        // isApi values N and Y are expected to come out as false and true in each rql.json.
        tables.put("entity", List.of(row("N1", "entityName", "customer", "isApi", "N"), row("N2", "entityName", "report", "isApi", "Y")));
        // The column named id is expected to be left out of the generated columns.
        tables.put("entityColumn", List.of(row("COL1", "entityId", "N1", "columnName", "name", "columnType", "string"),
                row("COL2", "entityId", "N1", "columnName", "id", "columnType", "string"),
                row("COL3", "entityId", "N1", "columnName", "discount", "columnType", "number")));
        // minCharacters carries an errorMessage, so it is expected as an object of value and
        // message. Values given here as strings are expected back as booleans and numbers.
        tables.put("entityColumnValidation", List.of(
                row("V1", "entityId", "N1", "columnId", "COL1", "validation", "isMandatory", "value", "Y"),
                row("V2", "entityId", "N1", "columnId", "COL1", "validation", "minCharacters", "value", "3", "errorMessage", "Too short"),
                row("V3", "entityId", "N1", "columnId", "COL3", "validation", "maxValue", "value", "0.5")));
        tables.put("entityRelation", List.of());
        // COL1 is the name column, expected as uniqueColumnsOf with name set to true.
        tables.put("entityUniqueColumns", List.of(row("U1", "entityId", "N1", "columnId", "COL1")));
        // more query scripts than one page of 50: the customer's comes last
        List<Map<String, Object>> queryScripts = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            queryScripts.add(row("Q" + i, "entityId", "N2", "fileName", "note" + i + ".rfl.json", "codeType", "rfl", "content", "[]"));
        }
        // Q50 is the 51st row, and its content is the queryScript the test expects for customer.
        queryScripts.add(row("Q50", "entityId", "N1", "fileName", "default.rfl.json", "codeType", "rfl", "content", "[{\"type\": \"REnd\"}]"));
        tables.put("queryScript", queryScripts);
        tables.put("saveScript", List.of());
        // The rfl script calls the Java class Hello of apiScript with the request, and the java
        // row supplies that class's source.
        tables.put("apiScript", List.of(
                row("S1", "entityId", "N2", "fileName", "default.rfl.json", "codeType", "rfl", "content",
                        "[{\"type\": \"RCode.Java\", \"input\": [\"apiScript\", \"Hello\", \"$.request\"]}]"),
                row("S2", "entityId", "N2", "fileName", "Hello.java", "codeType", "java", "content", HELLO_JAVA)));

        // Port 0 takes a free port, which is read back when RConfig is set.
        platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/rql/query", exchange -> {
            // The body holds entity, filters and an optional limit. No other key is looked at.
            Map<String, Object> query = RJson.convertToMap(new String(exchange.getRequestBody().readAllBytes()));
            Map<String, Object> filters = (Map<String, Object>) query.get("filters");
            // A row matches when every filter value equals the row's value as a string, so 8181
            // and "8181" match. The limit defaults to 100.
            List<Map<String, Object>> rows = tables.get((String) query.get("entity")).stream()
                    .filter(r -> filters.entrySet().stream().allMatch(f -> String.valueOf(f.getValue()).equals(String.valueOf(r.get(f.getKey())))))
                    .limit(((Number) query.getOrDefault("limit", 100)).longValue())
                    .toList();
            byte[] answer = objectMapper.writeValueAsBytes(Map.of("status", "success", "rows", rows));
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        platform.start();

        // deployer.token picks the network components this deployer handles. The git URLs point at
        // the local repositories committed above.
        RConfig.initialize(Map.of("deployer.token", "token-1",
                "simpler.server.url", "http://127.0.0.1:" + platform.getAddress().getPort(),
                "git.simpler.dcmaster.url", server.toUri().toString(),
                "git.simpler.apigateway.url", gateway.toUri().toString()));
    }

    @AfterAll
    static void tearDown() {
        platform.stop(0);
        // Restores the real home for anything that runs later in the same JVM.
        System.setProperty("user.home", userHome);
    }

    private static Map<String, Object> env(String id) {
        return Map.of("id", id, "environmentName", id.toLowerCase(), "projectId", "PRJ");
    }

    private static Map<String, Object> row(String id, String... keyValues) {
        // Defaults are projectId PRJ and containerId K1. keyValues alternate key and value and may
        // override those defaults.
        Map<String, Object> row = new HashMap<>(Map.of("id", id, "projectId", "PRJ", "containerId", "K1"));
        for (int i = 0; i < keyValues.length; i += 2) row.put(keyValues[i], keyValues[i + 1]);
        return row;
    }

    private static void commit(Path folder) throws Exception {
        // Author and committer are set so the commit does not depend on the machine's git config.
        try (Git git = Git.init().setDirectory(folder.toFile()).call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
        }
    }

    private static void jar(Path classes, Path jarFile) throws Exception {
        Files.createDirectories(jarFile.getParent());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile.toFile())); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names use forward slashes, whatever the platform separator is.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
    }

    private static List<String> deploy(String projectId, String environmentId, String componentId) {
        return new DeploymentManager().startDeployment(Map.of("projectId", projectId, "environmentId", environmentId, "componentId", componentId));
    }

    @Test
    void dcMasterDeployBuildsTheServerImageAndRunsItsContainer() throws Exception {
        List<String> log = deploy("PRJ", "DEV", "SRV");
        // Success means the last log line is the completion message. The whole log serves as the
        // failure message.
        assertEquals("Deployment Successfully Completed", log.get(log.size() - 1), String.join("\n", log));

        Path image = images.resolve("image-dcmaster-srv");
        Map<String, Object> customer = RJson.convertToMap(Files.readString(image.resolve("config/rql/customer/rql.json")));
        assertEquals(false, customer.get("isApi"));
        assertEquals(Map.of("name", Map.of("type", "string", "validations", Map.of("isMandatory", true,
                        "minCharacters", Map.of("value", 3, "errorMessage", "Too short"))),
                "discount", Map.of("type", "number", "validations", Map.of("maxValue", 0.5))), customer.get("columns"));
        assertEquals(Map.of("name", true), customer.get("uniqueColumnsOf"));
        assertEquals(List.of(Map.of("type", "REnd")), customer.get("queryScript"));
        Map<String, Object> report = RJson.convertToMap(Files.readString(image.resolve("config/rql/report/rql.json")));
        assertEquals(true, report.get("isApi"));
        assertEquals("RCode.Java", ((Map<?, ?>) ((List<?>) report.get("apiScript")).get(0)).get("type"));
        assertEquals("shop", RJson.convertToMap(Files.readString(image.resolve("config/config.json"))).get("name"));
        String properties = Files.readString(image.resolve("config/application.properties"));
        assertTrue(properties.contains("rql.rdbc.vendor=oracle") && properties.contains("rql.rdbc.db-schema=simpler"), properties);
        // A size over 1 MB shows that a real packaged server jar landed in the image.
        assertTrue(Files.size(image.resolve("simpler-server-latest.jar")) > 1_000_000);
        // The Java apiScript source is placed in the cached server checkout, under the package of
        // Hello.
        assertTrue(Files.exists(Path.of(RFiles.getSimplerCacheDirectoryPath(),
                "simpler-server/src/main/java/com/ralnelix/simpler/server/rcode/java/report/apiScript/Hello.java")));
        // The container created for SRV records the image it runs.
        assertEquals("image-dcmaster-srv", Files.readString(images.resolveSibling("containers/container-dcmaster-prj-dev-srv/image")).trim());
    }

    @Test
    void dcMasterWithoutADatabaseStillGetsItsPortAndName() throws Exception {
        List<String> log = deploy("PRJ", "DEV", "SOLO");
        assertEquals("Deployment Successfully Completed", log.get(log.size() - 1), String.join("\n", log));
        String properties = Files.readString(images.resolve("image-dcmaster-solo/config/application.properties"));
        // SOLO has no database child, yet its port and name still reach application.properties.
        assertTrue(properties.contains("server.port=8183") && properties.contains("spring.application.name=solo"), properties);
    }

    @Test
    void apiRouterDeployWritesARoutePerChildAndItsContainerReports() throws Exception {
        List<String> log = deploy("PRJ", "DEV", "GW");
        assertEquals("Deployment Successfully Completed", log.get(log.size() - 1), String.join("\n", log));

        Path image = images.resolve("image-apirouter-gw");
        String yml = Files.readString(image.resolve("config/application.yml"));
        assertTrue(yml.contains("port: 8282") && yml.contains("name: gateway"), yml);
        // Each child gets a route by its name to its host and port. The rewrite strips the name
        // prefix, so /shop/orders goes to /orders.
        assertTrue(yml.contains("id: shop") && yml.contains("uri: http://127.0.0.1:8181") && yml.contains("Path=/shop/**")
                && yml.contains("RewritePath=/shop/(?<remaining>.*), /$\\{remaining}"), yml);
        assertTrue(Files.exists(image.resolve("config/config.json")) && Files.exists(image.resolve("simpler-api-gateway-latest.jar")));

        // The router's container is then queried through ComponentRunner, with the port mapped
        // from the network's 8282.
        Map<?, ?> status = (Map<?, ?>) new ComponentRunner().run(new HashMap<>(Map.of("projectId", "PRJ", "environmentId", "DEV",
                "componentId", "GW", "componentType", "apiRouter", "action", "status"))).get(0);
        assertEquals("Up", status.get("status"));
        assertEquals("0.0.0.0:8282->8282/tcp", status.get("port"));
    }

    @Test
    void deploymentsAbortWithTheirReason() {
        // An unknown project and an unknown environment both fail the row lookup.
        assertEquals(List.of("Error: No such row found", "Deployment Aborted"), tail(deploy("NOPE", "DEV", "SRV")));
        assertEquals(List.of("Error: No such row found", "Deployment Aborted"), tail(deploy("PRJ", "PROD", "SRV")));
        assertEquals(List.of("Error: No network is defined for environment UAT", "Deployment Aborted"), tail(deploy("PRJ", "UAT", "SRV")));
        assertEquals(List.of("Error: No network components are assigned to this deployer ", "Deployment Aborted"), tail(deploy("PRJ", "QA", "SRV")));
        // DB is an rdbMaster, which is not deployed automatically.
        assertEquals(List.of("Error: Only apiRouter, dcMaster are supported for auto deployment at this moment", "Deployment Aborted"),
                tail(deploy("PRJ", "DEV", "DB")));
    }

    private static List<String> tail(List<String> log) {
        // Returns the last two lines, the error and the abort marker, so the log needs at least
        // two lines.
        return log.subList(log.size() - 2, log.size());
    }
}
