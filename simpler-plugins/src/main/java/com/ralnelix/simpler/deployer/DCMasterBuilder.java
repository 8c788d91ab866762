/*
 * Prepares a deployable folder for one dcMaster component and builds a Docker image from it.
 * buildJar is the only public entry point and runs the steps in a fixed order. First it fetches
 * entity metadata and scripts for the component's container from the /rql/query endpoint and
 * writes one rql.json schema per entity, plus config.json and application.properties, under
 * config. Then it pulls the server repository, writes the stored Java scripts into it, packages a
 * jar, copies the assets and lib folders, and runs a templated docker build script. The fields
 * entities, queryScript, saveScript and apiScript are filled while the rql folder is prepared and
 * read later when the Java files are exported, so that step must come first. All steps append to
 * one shared log list, which buildJar returns.
 */
package com.ralnelix.simpler.deployer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralnelix.simpler.plugins.RCollections;
import com.ralnelix.simpler.plugins.RCommandPrompt;
import com.ralnelix.simpler.plugins.RFiles;
import com.ralnelix.simpler.plugins.RGit;
import com.ralnelix.simpler.plugins.RMaven;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class DCMasterBuilder {

    /**
     * Set to projectFolder/DcMaster-<component id>. The config folder, the copied jar, assets,
     * lib, the Dockerfile and docker-build.sh are all placed under it; a component without an id
     * gives the name DcMaster-null.
     */
    private final String dcMasterFolder;
    private final Map<String, Object> project;
    private final Map<String, Object> environment;
    private final Map<String, Object> component;
    private final List<Map<String, Object>> networkConfig;
    /**
     * Every step appends here, and buildJar returns this same list rather than a copy, so a second
     * buildJar call on one instance keeps appending to the earlier run's lines.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Stays null until prepareRQLFolder assigns it; addRCodeJavaFiles iterates it, so exporting
     * Java files before the rql folder is prepared would throw a NullPointerException.
     */
    private List<Map<String, Object>> entities;
    /**
     * These start empty and are replaced in prepareRQLFolder by the script rows for every entity
     * of the container; per-entity subsets are filtered from them later.
     */
    private List<Map<String, Object>> queryScript = new ArrayList<>();
    private List<Map<String, Object>> saveScript = new ArrayList<>();
    private List<Map<String, Object>> apiScript = new ArrayList<>();

    /**
     * Resolves each part in turn onto the absolute, normalized base, then normalizes the result
     * and throws unless it is still under base. For example, base /p/rql with part "../etc"
     * normalizes to /p/etc and is rejected. Path.startsWith compares whole name elements, so
     * /p/rqlx does not count as inside /p/rql. An absolute part replaces the target when resolved
     * and is rejected unless it lies under base.
     */
    private static void requirePathInside(String basePath, String... parts) {
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = base;
        for (String part : parts) {
            target = target.resolve(part);
        }
        if (!target.normalize().startsWith(base)) {
            throw new RuntimeException("Path " + String.join("/", parts) + " is outside of " + basePath);
        }
    }

    /**
     * Returns the shared log itself so buildJar can hand it back directly as the result of a
     * failed run.
     */
    private List<String> logAbortMessage(String errorMessage) {
        this.log.add("Error: " + errorMessage);
        this.log.add("Deployment Aborted");
        return this.log;
    }

    public DCMasterBuilder(String projectFolder, Map<String, Object> project, Map<String, Object> environment, Map<String, Object> component, List<Map<String, Object>> networkConfig) {
        this.dcMasterFolder = Paths.get(projectFolder, "DcMaster-" + component.get("id")).toString();
        this.project = project;
        this.environment = environment;
        this.component = component;
        this.networkConfig = networkConfig;
    }

    /**
     * Serializes the whole component map to config.json and also writes its full toString into the
     * log, so every key of the component appears in the log output.
     */
    private void buildConfigJson(String configPath) {
        this.log.add("Creating config.json at " + configPath);
        RUtils.writeMapToJsonFile(component, configPath, "config.json");
        this.log.add("config.json");
        this.log.add(component.toString());
    }

    private void buildApplicationProperties(String configPath) {
        this.log.add("Creating application.properties at" + configPath);
        Map<String, Object> appProps = new HashMap<>();
        appProps.put("server.port", this.component.get("port"));
        appProps.put("spring.application.name", this.component.get("name"));

        // Retrieve attached database configuration
        if (!this.component.containsKey("children")) {
            this.log.add("WARNING: No database is attached to dcMaster container " + this.component.get("name"));
            RUtils.writePropertiesFile(appProps, configPath, "application.properties");
            return;
        }
        // Keeps only the network nodes whose id is listed in the component's children;
        // RCollections.toList on the children value is re-evaluated for each node.
        List<Map<String, Object>> children = this.networkConfig
                .stream()
                .filter(n -> RCollections.toList(this.component.get("children")).contains(n.get("id")))
                .toList();
        // Only the first child whose type is exactly rdbMaster is used; any further database
        // children are ignored.
        Optional<Map<String, Object>> optionalResult = children.stream().filter(r ->  "rdbMaster".equals(r.get("type"))).findFirst();
        if (optionalResult.isEmpty()) {
            this.log.add("WARNING: No database is attached to dcMaster container " + this.component.get("name"));
            RUtils.writePropertiesFile(appProps, configPath, "application.properties");
            return;
        }
        Map<String, Object> rdbMaster = optionalResult.get();
        appProps.put("rql.rdbc.enable", true);
        // databaseType must be a String; a null value throws here and the whole deployment aborts.
        // For example, "MySQL" becomes vendor "mysql".
        appProps.put("rql.rdbc.vendor", ((String) rdbMaster.get("databaseType")).toLowerCase());
        appProps.put("rql.rdbc.host", rdbMaster.get("host"));
        appProps.put("rql.rdbc.port", rdbMaster.get("port"));
        appProps.put("rql.rdbc.username", rdbMaster.get("userName"));
        appProps.put("rql.rdbc.password", rdbMaster.get("password"));
        appProps.put("rql.rdbc.db-schema", rdbMaster.get("schemaName"));
        // Pool size and test query are fixed values and do not depend on the vendor that was
        // chosen above.
        appProps.put("rql.rdbc.pool-size", 20);
        appProps.put("rql.rdbc.test-query", "SELECT 1 FROM DUAL");

        // The file is written with the real password; only the copy made below for logging is
        // masked.
        RUtils.writePropertiesFile(appProps, configPath, "application.properties");
        this.log.add("application.properties");
        // mask the database password before logging
        Map<String, Object> loggedProps = new HashMap<>(appProps);
        // replace only overwrites an existing key; the password key was always put above, so the
        // masked value is always present in the logged copy.
        loggedProps.replace("rql.rdbc.password", "****");
        this.log.add(loggedProps.toString());
    }

    /**
     * A response whose status is "error" becomes a RuntimeException carrying the server's message.
     * Any other response is treated as success and its rows are converted to a list of maps.
     */
    private List<Map<String, Object>> getRows(Map<String, Object> resp) {
        if ("error".equals(resp.get("status"))) {
            throw new RuntimeException((String) resp.get("message"));
        }
        return RCollections.toList(resp.get("rows"));
    }

    /**
     * Every query method posts the same request shape. It names the entity, sets each wanted
     * column to true, filters by this project's id and the given container id, and caps the number
     * of rows. Each method then logs how many rows came back.
     */
    private List<Map<String, Object>> queryAPIScript(String containerId) {
        this.log.add("Retrieving API scripts");

        // Map.of rejects null values, so a missing project id or a null containerId throws a
        // NullPointerException before any request is sent.
        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "apiScript",
                "columns", Map.of(
                        "fileName", true,
                        "content", true,
                        "codeType", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 100000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " API scripts to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> querySaveScript(String containerId) {
        this.log.add("Retrieving save scripts");

        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "saveScript",
                "columns", Map.of(
                        "fileName", true,
                        "content", true,
                        "codeType", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 100000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " save scripts to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> queryQueryScript(String containerId) {
        this.log.add("Retrieving query scripts");

        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "queryScript",
                "columns", Map.of(
                        "fileName", true,
                        "content", true,
                        "codeType", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 100000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " query scripts to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> queryEntityUniqueColumns(String containerId) {
        this.log.add("Retrieving entity unique columns");

        // Only columnId is fetched besides the ids; appendEntityUniqueColumns later resolves it to
        // a column name.
        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "entityUniqueColumns",
                "columns", Map.of(
                        "columnId", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 100000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " entity unique columns to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> queryEntityRelation(String containerId) {
        this.log.add("Retrieving entity relation");

        // Capped at 50 rows, unlike the other metadata queries.
        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "entityRelation",
                "columns", Map.of(
                        "relContainerId", true,
                        "relEntityId", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 50
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " entity relations to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> queryEntityColumnValidations(String containerId) {
        this.log.add("Retrieving entity column validations");

        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "entityColumnValidation",
                "columns", Map.of(
                        "validation", true,
                        "value", true,
                        "errorMessage", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "columnId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 100000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " entity column validations to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> queryEntityColumns(String containerId) {
        this.log.add("Retrieving entity columns");

        // Column ids fetched here are what validations and unique columns are matched against,
        // through their columnId.
        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "entityColumn",
                "columns", Map.of(
                        "columnName", true,
                        "columnType", true,
                        "projectId", true,
                        "containerId", true,
                        "entityId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 50000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " entity columns to be exported into rql schema");
        return list;
    }

    private List<Map<String, Object>> queryEntities(String containerId) {
        this.log.add("Retrieving entities");

        // Entity rows drive the per-entity loops in both prepareRQLFolder and addRCodeJavaFiles.
        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "entity",
                "columns", Map.of(
                        "entityName", true,
                        "isApi", true,
                        "projectId", true,
                        "containerId", true,
                        "id", true
                ),
                "filters", Map.of(
                        "projectId", this.project.get("id"),
                        "containerId", containerId
                ),
                "limit", 5000
        ));
        List<Map<String, Object>> list = this.getRows(resp);
        log.add("Found " + list.size() + " entities to be exported into rql schema");
        return list;
    }

    /**
     * Finds the container whose dcMasterId is this component's id and returns the first row's id.
     * At least one row is expected: with none, get(0) throws IndexOutOfBoundsException, which
     * buildJar turns into an abort log.
     */
    private String getContainerId() {
        Map<String, Object> resp = RUtils.webPost("/rql/query", Map.of(
                "entity", "container",
                "columns", Map.of(
                        "id", true,
                        "dcMasterId", true,
                        "projectId", true
                ),
                "filters", Map.of(
                        "dcMasterId", this.component.get("id"),
                        "projectId", this.project.get("id")
                ),
                "limit", 1
        ));
        if ("error".equals(resp.get("status"))) {
            throw new RuntimeException((String) resp.get("message"));
        }
        return (String) RCollections.toMap(RCollections.toList(resp.get("rows")).get(0)).get("id");
    }

    /**
     * isApi becomes true only for the exact string "Y"; anything else, including null, gives
     * false. The result is copied into a HashMap because Map.of is immutable and columns and
     * scripts are added to it later. A null entityName makes Map.of throw.
     */
    private Map<String, Object> appendEntity(Map<String, Object> r) {
        return new HashMap<>(Map.of(
                "entity", r.get("entityName"),
                "isApi", r.get("isApi")!= null &&  "Y".equals(r.get("isApi"))
        ));
    }

    /**
     * Converts a stored validation value by the shape of its key. For example, ("isRequired", "Y")
     * gives true and ("isRequired", "N") gives false, while other values under an is-key pass
     * through unchanged. ("minLength", "5") goes through RUtils.toNumber. ("filter", "a,b")
     * becomes the array {"a", "b"}. A null key throws on startsWith.
     */
    private Object getFormattedValidationValue(String key, Object value) {
        if (key.startsWith("is")) {
            if ("N".equals(value) || "Y".equals(value)) {
                value = "Y".equals(value);
            }
        } else if (key.startsWith("min") || key.startsWith("max")) {
            value = RUtils.toNumber(value);
        } else if ("filter".equals(key) && value instanceof String) {
            value = ((String) value).split(",");
        }
        return value;
    }

    private void appendEntityColumns(Map<String, Object> rqlSchema, List<Map<String, Object>> entityColumns, List<Map<String, Object>> entityColumnValidations) {
        Map<String, Object> columns = new HashMap<>();
        // Audit columns and the id column are excluded from the schema's columns map.
        entityColumns.stream().filter(c -> !Arrays.asList("createdBy", "createdOn", "updatedBy", "updatedOn", "id").contains(c.get("columnName"))).forEach(
                r -> {
                    // Map.of is used per column, so a null columnType throws. Columns with the
                    // same name overwrite each other in the HashMap.
                    columns.put((String) r.get("columnName"), Map.of(
                            "type", r.get("columnType"),
                            "validations", entityColumnValidations.stream().filter(v -> r.get("id").equals(v.get("columnId"))).map(
                                    q -> {
                                        Map<String, Object> map = new HashMap<>();
                                        String key = (String) q.get("validation");
                                        Object value = getFormattedValidationValue(key, q.get("value"));
                                        // With both a value and an errorMessage, the entry is
                                        // nested; otherwise it is the bare value. For example,
                                        // minLength "3" with "Too short" gives {"value": 3,
                                        // "errorMessage": "Too short"}, and without a message just
                                        // 3. Null values are allowed in this HashMap and are
                                        // dropped by the filter below, because Collectors.toMap
                                        // throws on null values.
                                        map.put(key, value == null || q.get("errorMessage") == null ? value : Map.of("value", value, "errorMessage", q.get("errorMessage")));
                                        return map;
                                    }
                            ).flatMap(map -> map.entrySet().stream()).filter(v -> v.getValue() != null).collect(
                                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                            (v1, v2) -> v2))
                    ));
                }
        );
        rqlSchema.put("columns", columns);
    }

    private void appendEntityRelations(Map<String, Object> rqlSchema, List<Map<String, Object>> entityRelations) {
        rqlSchema.put("referenceEntitiesOf", Map.of());
    }

    /**
     * Builds uniqueColumnsOf as a map from column name to true. The columnId of a unique-column
     * row that matches no column of the entity is dropped, and repeated names collapse into one
     * key.
     */
    private void appendEntityUniqueColumns(Map<String, Object> rqlSchema, List<Map<String, Object>> entityColumns, List<Map<String, Object>> uniqueColumns) {
        rqlSchema.put("uniqueColumnsOf", uniqueColumns.stream().map(uc -> {
            // Receives all of the entity's columns, not the filtered set used for columns, so a
            // unique constraint on an audit or id column still resolves to its name.
            List<Map<String, Object>> list = entityColumns.stream().filter(c -> c.get("id").equals(uc.get("columnId"))).toList();
            if (list.size() > 0) {
                return Map.of((String) list.get(0).get("columnName"), true);
            }
            return null;
        }).filter(Objects::nonNull).flatMap(x -> x.entrySet().stream()).collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (v1, v2) -> v2))
        );
    }

    /**
     * Only a script row whose fileName is default.rfl.json is parsed; its content must be a JSON
     * array and is stored under scriptName. If several rows match, the first is used. With no
     * match the entity gets an empty list, and invalid JSON aborts the deployment.
     */
    private void appendScript(Map<String, Object> rqlSchema, String scriptName, List<Map<String, Object>> queryScripts) {
        List<Map<String, Object>> rflScript = new ArrayList<>();
        if (queryScripts.size() > 0) {
            List<Map<String, Object>> sc = queryScripts.stream().filter(q -> "default.rfl.json".equals(q.get("fileName"))).toList();
            if (sc.size() > 0) {
                try {
                    rflScript = RUtils.toListFromJsonString((String) sc.get(0).get("content"));
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        rqlSchema.put(scriptName, rflScript);
    }

    /**
     * The container id is looked up first because every metadata query filters by it. The three
     * script lists are stored in fields so that buildSimplerJar can export their Java rows
     * afterwards.
     */
    private void prepareRQLFolder(String configPath) {
        String rqlPath = Paths.get(configPath, "rql").toString();
        RUtils.createFolder(rqlPath);
        this.log.add("Preparing RQL folder at " + rqlPath);

        String containerId = getContainerId();

        this.entities = this.queryEntities(containerId);
        List<Map<String, Object>> entityColumns = this.queryEntityColumns(containerId);
        List<Map<String, Object>> entityColumnValidations = this.queryEntityColumnValidations(containerId);
        List<Map<String, Object>> entityRelations = this.queryEntityRelation(containerId);
        List<Map<String, Object>> entityUniqueColumns = this.queryEntityUniqueColumns(containerId);
        this.queryScript = this.queryQueryScript(containerId);
        this.saveScript = this.querySaveScript(containerId);
        this.apiScript = this.queryAPIScript(containerId);

        //create entity folders
        this.entities.forEach(e -> {
            // Each entity's columns are selected by entityId; the same list feeds both the columns
            // section and the unique-column lookup.
            List<Map<String, Object>> columnsOfEntity = entityColumns.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList();
            Map<String, Object> rqlSchema = this.appendEntity(e);
            this.appendEntityColumns(rqlSchema, columnsOfEntity, entityColumnValidations.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList());
            this.appendEntityRelations(rqlSchema, entityRelations.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList());
            this.appendEntityUniqueColumns(rqlSchema, columnsOfEntity, entityUniqueColumns.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList());
            this.appendScript(rqlSchema, "queryScript", this.queryScript.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList());
            this.appendScript(rqlSchema, "saveScript", this.saveScript.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList());
            this.appendScript(rqlSchema, "apiScript", this.apiScript.stream().filter(t -> e.get("id").equals(t.get("entityId"))).toList());

            // Checked before the folder is created, so an entityName containing ".." or an
            // absolute path aborts the run before anything is written for that entity.
            requirePathInside(rqlPath, (String) e.get("entityName"));
            String entityPath = Paths.get(rqlPath, (String) e.get("entityName")).toString();
            RUtils.createFolder(entityPath);
            RUtils.writeMapToJsonFile(rqlSchema, entityPath, "rql.json");

            this.log.add("Entity folder is successfully initialized for " + e.get("entityName"));
        });
        this.log.add("config/rql folder is successfully completed!");
    }

    /**
     * Copies the repository's Dockerfile into the dcMaster folder, fills in the build script
     * template there and runs it with bash. The image name is returned in the log only when no
     * output line reports an error.
     */
    private void buildDockerImage(String simplerServerRepoPath) {
        this.log.add("Building docker image for DC Master");

        // copy docker file to path
        this.log.add("Adding Dockerfile to path");
        String dockerFilePath = RFiles.joinPaths(simplerServerRepoPath, "assets", "Dockerfile");
        RFiles.copyFile(dockerFilePath, this.dcMasterFolder);
        this.log.add("DCMaster's Dockerfile added to the path");

        // Lowercased because Docker requires lowercase repository names. The container name joins
        // the project, environment and component ids, so each component gets its own container per
        // environment.
        String containerName = ("Container-DcMaster-" + this.project.get("id") + "-" + this.environment.get("id") + "-" + this.component.get("id")).toLowerCase();
        String imageName = ("Image-DcMaster-" + this.component.get("id")).toLowerCase();
        String dockerBuildDcMasterScript = RFiles.readFile(RFiles.joinPaths(simplerServerRepoPath, "assets", "docker-build-dc-master-sh.txt")).toString();

        // The ids are cast to String for the log path, so non-String ids throw ClassCastException.
        // The folder is created before the script runs so it can write there.
        String logPath = RFiles.joinPaths(RFiles.getHomeDirectoryPath(), ".simpler", "log", (String) this.project.get("id"), (String) this.environment.get("id"), (String) this.component.get("id"));
        RFiles.createFolderIfNotExists(logPath);
        // replaceAll treats both the pattern and the replacement as regex syntax, so a backslash
        // or $ in an inserted value is interpreted rather than copied. The host and container
        // ports are both set to the component's port.
        dockerBuildDcMasterScript = dockerBuildDcMasterScript
                .replaceAll("\\{image_name}", imageName)
                .replaceAll("\\{container_name}", containerName)
                .replaceAll("\\{host_port}", String.valueOf(this.component.get("port")))
                .replaceAll("\\{container_port}", String.valueOf(this.component.get("port")))
                .replaceAll("\\{log_file_path}", logPath);

        RFiles.createFileWithContent(this.dcMasterFolder, "docker-build.sh", dockerBuildDcMasterScript);
        RCommandPrompt cmd = new RCommandPrompt(this.dcMasterFolder);
        cmd.execCommand(List.of("chmod", "+x", "docker-build.sh"));
        cmd = new RCommandPrompt(this.dcMasterFolder);
        cmd.runCommand(List.of("bash", "docker-build.sh"), false);
        List<String> output = cmd.getOutput();

        // The first output line that starts with "ERROR:" aborts the build with that prefix
        // removed. In that case the script's output is not added to the log, since addAll comes
        // after this check.
        Optional<String> error = output.stream().filter(r -> r.startsWith("ERROR:")).findFirst();
        if (error.isPresent()) {
            throw new RuntimeException(error.get().replace("ERROR:", ""));
        }

        log.addAll(output);
        this.log.add("Docker image for DC Master successfully created with id " + imageName);

    }

    /**
     * Exports only rows whose codeType is "java" into
     * rcode/<entityName>/<queryScript|saveScript|apiScript>/<fileName> inside the server
     * repository. The rcode folder is deleted and recreated first, so files from earlier runs that
     * no longer exist in the database do not remain.
     */
    private void addRCodeJavaFiles(String simplerServerRepoPath) {

        this.log.add("Adding RCode java files...");
        List<Map<String, Object>> queryJavaRows = this.queryScript.stream().filter(r -> "java".equals(r.get("codeType"))).toList();
        this.log.add("Found " + queryJavaRows.size() + " query java code files to be exported");

        List<Map<String, Object>> saveJavaRows = this.saveScript.stream().filter(r -> "java".equals(r.get("codeType"))).toList();
        this.log.add("Found " + saveJavaRows.size() + " save java code files to be exported");

        List<Map<String, Object>> apiJavaRows = this.apiScript.stream().filter(r -> "java".equals(r.get("codeType"))).toList();
        this.log.add("Found " + apiJavaRows.size() + " api java code files to be exported");

        // delete existing folder path
        String rcodePath = RFiles.joinPaths(simplerServerRepoPath, "src/main/java/com/ralnelix/simpler/server/rcode/java");
        RFiles.deleteFolderIfExists(rcodePath);
        this.log.add("Deleted existing rcode folder path at " + rcodePath);
        RFiles.createFolderIfNotExists(rcodePath);

        // add new java files as per queryScript, saveScript and apiScript
        this.entities.forEach(entity -> {
            // Script rows are grouped by entity through entityId; a row whose entityId matches no
            // fetched entity is not written.
            final String entityPath = RFiles.joinPaths(rcodePath, (String) entity.get("entityName"));

            //add query java scripts
            queryJavaRows.stream().filter(t -> entity.get("id").equals(t.get("entityId"))).forEach(row -> {
                final String filePath = RFiles.joinPaths(entityPath, "queryScript");
                final String fileName = (String) row.get("fileName");
                try {
                    // Validates entity name and file name together against the rcode root before
                    // writing. Any failure, including this check, is rethrown unchecked so it can
                    // leave the forEach lambda.
                    requirePathInside(rcodePath, (String) entity.get("entityName"), "queryScript", fileName);
                    RFiles.createFileWithContent(filePath, fileName, row.get("content"));
                    log.add("Created java queryScript for " + entity.get("entityName") + "/" + fileName + " at " + filePath);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // add save java scripts
            saveJavaRows.stream().filter(t -> entity.get("id").equals(t.get("entityId"))).forEach(row -> {
                final String filePath = RFiles.joinPaths(entityPath, "saveScript");
                final String fileName = (String) row.get("fileName");
                try {
                    requirePathInside(rcodePath, (String) entity.get("entityName"), "saveScript", fileName);
                    RFiles.createFileWithContent(filePath, fileName, row.get("content"));
                    log.add("Created java saveScript for " + entity.get("entityName") + "/" + fileName + " at " + filePath);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // add api java scripts
            apiJavaRows.stream().filter(t -> entity.get("id").equals(t.get("entityId"))).forEach(row -> {
                final String filePath = RFiles.joinPaths(entityPath, "apiScript");
                final String fileName = (String) row.get("fileName");
                try {
                    requirePathInside(rcodePath, (String) entity.get("entityName"), "apiScript", fileName);
                    RFiles.createFileWithContent(filePath, fileName, row.get("content"));
                    log.add("Created java apiScript for " + entity.get("entityName") + "/" + fileName + " at " + filePath);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

        });
    }

    /**
     * Pulls or clones the server repository with credentials read from RConfig, then writes the
     * Java scripts into it. It installs the two bundled jars into the local Maven repository so
     * the package step can resolve them, then runs mvn clean package without tests. Success is
     * judged only by whether the expected jar file exists afterwards, not by the command's output.
     */
    private void buildSimplerJar(String simplerServerRepoPath) {

        this.log.add("Started building simpler-server jar");
        RGit git = null;
        try {
            git = new RGit(
                    RConfig.getApplicationProp("git.simpler.dcmaster.url"),
                    simplerServerRepoPath,
                    RConfig.getApplicationProp("git.simpler.dcmaster.username"),
                    RConfig.getApplicationProp("git.simpler.dcmaster.token")
            );
            // pull or clone simpler-server repo
            git.pullOrCloneRepositoryIfNotExists();
            log.addAll(git.getLog());

            //add rcode java files
            this.addRCodeJavaFiles(simplerServerRepoPath);

            // maven install simpler-core-lib
            this.log.add("Maven installing simpler-core-lib-1.0.0 locally");
            String simplerCoreJarPath = RFiles.joinPaths(simplerServerRepoPath, "lib", "simpler-core-lib-1.0.0");
            RMaven.installJarLocally(
                    RConfig.getApplicationProp("instance.maven.path"),
                    simplerCoreJarPath,
                    "simpler-core-lib-1.0.0.jar",
                    "com.ralnelix.simpler",
                    "simpler-core-lib",
                    "1.0.0"
            );
            this.log.add("Maven installed simpler-core-lib-1.0.0 locally");

            // maven install simpler-plugins
            this.log.add("Maven installing simpler-plugins-1.0.1 locally");

            String simplerPluginsJarPath = RFiles.joinPaths(simplerServerRepoPath, "lib", "simpler-plugins-1.0.1");
            RMaven.installJarLocally(
                    RConfig.getApplicationProp("instance.maven.path"),
                    simplerPluginsJarPath,
                    "simpler-plugins-1.0.1.jar",
                    "com.ralnelix.simpler",
                    "simpler-plugins",
                    "1.0.1"
            );
            this.log.add("Maven installed simpler-plugins-1.0.1 locally");

            // maven clean & package
            RCommandPrompt cmd = new RCommandPrompt(simplerServerRepoPath);
            this.log.add("Maven clean & package at " + simplerServerRepoPath);
            // The fallback to "mvn" applies only to this package command; the two install calls
            // pass the configured property as it stands.
            cmd.execCommand(List.of(Objects.requireNonNullElse(RConfig.getApplicationProp("instance.maven.path"), "mvn"), "clean", "package", "-DskipTests"));

            this.log.addAll(cmd.getOutput());
            String generatedSimplerServerJar = RFiles.joinPaths(simplerServerRepoPath, "target", "simpler-server-1.0.0.jar");

            if (!RFiles.isPathExists(generatedSimplerServerJar)) {
                throw new RuntimeException("Failed to maven clean & package simpler-server");
            }

            this.log.add("simpler-server-1.0.0.jar is successfully created at " + generatedSimplerServerJar);

            // copy simpler-server jar file to dcMaster container path
            RUtils.copyFile(generatedSimplerServerJar, Path.of(this.dcMasterFolder, "simpler-server-latest.jar").toString());
            this.log.add("Copied simpler-server-latest.jar to " + this.dcMasterFolder);

        } catch (Exception ex) {
           // Adds the git output to the log on failure so clone or pull messages are visible; git
           // stays null if the RGit constructor itself failed.
           if (git != null) {
               this.log.addAll(git.getLog());
           }
            // Wrapping with RuntimeException(ex) makes the message the cause's toString, so the
            // abort log shows the original exception class as well as its message.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs all build steps in order and returns the log. Any exception inside the try is reported
     * as "Error: <message>" followed by "Deployment Aborted" instead of being thrown.
     */
    public List<String> buildJar() {

        this.log.add("Preparing DCMaster for " + this.component.get("name") + " at " + this.dcMasterFolder);
        // Created outside the try, so a failure here propagates to the caller as an exception
        // rather than producing an abort log.
        RUtils.createFolder(this.dcMasterFolder);

        try {

            // simpler-server repo path inside the simpler cache directory
            String simplerServerRepoPath = RFiles.joinPaths(RFiles.getSimplerCacheDirectoryPath(), "simpler-server");

            // create config & schema folder
            String configFolderPath = Paths.get(this.dcMasterFolder, "config").toString();
            RUtils.createFolder(configFolderPath);
            // Must run before buildSimplerJar, because it fills the entity and script fields that
            // the Java export reads.
            this.prepareRQLFolder(configFolderPath);
            this.buildConfigJson(configFolderPath);
            this.buildApplicationProperties(configFolderPath);

            // build simpler server jar
            this.buildSimplerJar(simplerServerRepoPath);

            // copy simpler-server assets to dc master folder
            String dcMasterAssets = Paths.get(this.dcMasterFolder, "assets").toString();
            RUtils.createFolder(dcMasterAssets);
            // Assets and lib are copied from the repository only after buildSimplerJar has pulled
            // or cloned it.
            RFiles.copyFolder(Paths.get(simplerServerRepoPath, "assets").toString(), dcMasterAssets);
            this.log.add("Copied simpler-server assets to " + dcMasterAssets);

            // copy simpler-server lib to dc master folder
            String dcMasterLibFolder = Paths.get(this.dcMasterFolder, "lib").toString();
            RUtils.createFolder(dcMasterLibFolder);
            RFiles.copyFolder(Paths.get(simplerServerRepoPath, "lib").toString(), dcMasterLibFolder);
            this.log.add("Copied simpler-server lib to " + dcMasterLibFolder);

            // build docker image
            this.buildDockerImage(simplerServerRepoPath);

            this.log.add(this.component.get("name") + " simpler-server is successfully deployed!");

        } catch (Exception e) {
            // If the exception has no message, the logged error text is "Error: null".
            return this.logAbortMessage(e.getMessage());
        }
        return this.log;
    }

}
