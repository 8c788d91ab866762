/*
 * Handles the HTTP endpoints for entity queries, saves, API calls, file downloads and the
 * entity-config listing. Each handler reads the JSON body or query parameters, looks up the
 * entity's configuration from RQLManager and either runs the entity's RFL script through
 * executeRFLScript or falls back to RQLClient. Results and failures are turned into JSON envelopes
 * by RServerUtils, and errors are caught both by synchronous try/catch blocks and by onErrorResume
 * on the reactive chain.
 */
package com.ralnelix.simpler.server;

import com.ralnelix.simpler.core.RQLClient;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rql.RDMLRequest;
import com.ralnelix.simpler.core.rql.REntityConfig;
import com.ralnelix.simpler.core.rql.RQLManager;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.RQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyExtractors;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@Component
public class RQLRouter {

    /**
     * Used by routeDownload to abort with a RuntimeException that its own catch turns into an API
     * error response.
     */
    public void throwError(String errorString) {
        throw new RuntimeException(errorString);
    }

    /**
     * Decodes the body as a generic map. For query and save calls (isAPI false), a body without an
     * "entity" key raises an exception inside map, which arrives downstream as an error signal and
     * is handled by the caller's onErrorResume.
     */
    private Mono<Map<String, Object>> getRequestMap(ServerRequest serverRequest, boolean isAPI) {
        Mono<Map<String, Object>> requestMap = serverRequest
                .body(
                        BodyExtractors.toMono(
                                new ParameterizedTypeReference<Map<String, Object>>() {
                                }
                        )
                );
        return requestMap.map(input -> {
            if (!isAPI && !input.containsKey("entity")) {
                throw new RuntimeException("No entity key is defined in RQL");
            }
            return input;
        });
    }

    /**
     * A new RFLManger is built for every call, the script is registered under the entity name, and
     * executeStart is called with "request" and the incoming request object.
     */
    private Mono<ServerResponse> executeRFLScript(
            String entity,
            List<Map<String, Object>> rflScript,
            Object request,
            boolean isAPI
    ) {
        try {
            RFLManger rflManger = new RFLManger();
            rflManger.register(rflScript, entity);
            Object rflResult = rflManger.executeStart("request", request);

            //returns a list of DBRow
            if (!isAPI) {
                // RQL callers need rows: a result that is not a List gives an empty row list, and
                // list elements that are not maps are skipped. Example: a result of [{id: 1}, "x"]
                // yields one DBRow.
                List<DBRow> rowList = new ArrayList<>();
                if (rflResult instanceof List<?>) {
                    RQLUtils.toList(rflResult).forEach(elementInList -> {
                        if (elementInList instanceof Map<?, ?>) {
                            rowList.add(DBRow.fromMap(RQLUtils.toMap(elementInList)));
                        }
                    });
                }

                return RServerUtils.getServerSuccessResponseForRQL(rowList);
            } else {
                // API callers get the raw script result as the data field, whatever its type.
                return RServerUtils.getServerSuccessResponseForAPI(rflResult);

            }
        } catch (Exception err) {
            // Any exception from registering or running the script is reported in the envelope
            // shape that matches the caller.
            if (!isAPI) {
                return RServerUtils.getServerErrorResponseForRQL(err);
            } else {
                return RServerUtils.getServerErrorResponseForAPI(err);
            }
        }
    }

    public Mono<ServerResponse> routeAPI(ServerRequest serverRequest) {

        // isAPI true skips the entity-key check, because the entity here comes from the path.
        return getRequestMap(serverRequest, true)
                .flatMap(model -> {

                    //extract entity path variable
                    String entityName = serverRequest.pathVariable("entity");
                    REntityConfig entityConfig = RQLManager.getEntityConfig(entityName);
                    // An entity must be flagged as an API before its API script is run; otherwise
                    // an error envelope is returned.
                    if (!entityConfig.isAPI()) {
                        return RServerUtils.getServerErrorResponseForAPI(new RuntimeException(entityName + " is not an API"));
                    }
                    List<Map<String, Object>> script = entityConfig.getApiScript();
                    // A null or empty API script is an error; there is no fallback like the one
                    // for queries.
                    if (script != null && script.size() > 0) {
                        return executeRFLScript(entityName, script, model, true);
                    } else {
                        return RServerUtils.getServerErrorResponseForAPI(new RuntimeException("No API script is provided for API entity" + entityName));
                    }
                })
                .onErrorResume(RServerUtils::getServerErrorResponseForAPI);
    }

    public Mono<ServerResponse> routeQuery(ServerRequest serverRequest) {

        return getRequestMap(serverRequest, false)
                .flatMap(input -> {

                    // The inner try turns exceptions thrown synchronously in this lambda, such as
                    // a failed cast of "entity" to String, into an RQL error envelope;
                    // onErrorResume covers errors signalled by getRequestMap.
                    try {
                        //get entity name
                        String entityName = (String) input.get("entity");
                        //get entity script
                        REntityConfig entityConfig = RQLManager.getEntityConfig(entityName);
                        List<Map<String, Object>> script = entityConfig.getQueryScript();

                        // A non-empty query script takes precedence over the default query path.
                        if (script != null && script.size() > 0) {
                            return executeRFLScript(entityName, script, input, false);
                        }

                        //if there is no query script
                        RQLClient rqlClient = new RQLClient();
                        // Without a script, the raw body is converted to an RQueryRequest and run
                        // through a new RQLClient.
                        RQueryRequest rQueryRequest = RQueryRequest.from(input);
                        List<DBRow> rows = rqlClient.query(rQueryRequest);

                        try {
                            return RServerUtils.getServerSuccessResponseForRQL(rows);
                        } catch (Exception errorInfo) {
                            return RServerUtils.getServerErrorResponseForRQL(errorInfo);
                        }
                    } catch (Exception err) {
                        return RServerUtils.getServerErrorResponseForRQL(err);
                    }
                })
                .onErrorResume(RServerUtils::getServerErrorResponseForRQL);
    }

    public Mono<ServerResponse> routeSave(ServerRequest serverRequest) {

        return getRequestMap(serverRequest, false)
                .flatMap(input -> {

                    try {
                        //get entity name
                        String entityName = (String) input.get("entity");
                        //get entity script
                        REntityConfig entityConfig = RQLManager.getEntityConfig(entityName);
                        List<Map<String, Object>> script = entityConfig.getSaveScript();

                        // Same pattern as routeQuery: a non-empty save script wins, otherwise the
                        // body is turned into an RDMLRequest and saved through RQLClient,
                        // returning the resulting rows.
                        if (script != null && script.size() > 0) {
                            return executeRFLScript(entityName, script, input, false);
                        }

                        //if there is no save script
                        RQLClient rqlClient = new RQLClient();
                        RDMLRequest rdmlRequest = RDMLRequest.create(input);
                        List<DBRow> rows = rqlClient.save(rdmlRequest);

                        try {
                            return RServerUtils.getServerSuccessResponseForRQL(rows);
                        } catch (Exception errorInfo) {
                            return RServerUtils.getServerErrorResponseForRQL(errorInfo);
                        }
                    } catch (Exception err) {
                        return RServerUtils.getServerErrorResponseForRQL(err);
                    }
                })
                .onErrorResume(RServerUtils::getServerErrorResponseForRQL);
    }

    public Mono<ServerResponse> routeEntityConfigs(ServerRequest serverRequest) {
        // Entity configs are returned keyed as "<container name>::<entity>", using the "name"
        // entry of config.json loaded at startup. Example: with name "shop" and entity "orders"
        // the key is "shop::orders"; if config.json has no "name", the prefix becomes "null".
        Map<String, REntityConfig> allEntityConfigs = RQLManager.getEntityConfigs();
        Map<String, Object> modifiedEntityConfigs = allEntityConfigs.entrySet().stream().collect(Collectors.toMap(
                entry -> SimplerServer.containerConfigs.get("name") + "::" + entry.getKey(),
                Map.Entry::getValue
        ));
        return ServerResponse.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON).body(
                Mono.just(modifiedEntityConfigs),
                Map.class
        );
    }

    //handle download requests
    public Mono<ServerResponse> routeDownload(ServerRequest request) {
        // Runs synchronously, unlike the other handlers, and any exception from lookup, script or
        // checks ends in the single catch as an API error envelope.
        try {
            String entityName = request.pathVariable("entity");

            //get all query parameters as a map
            Map<String, String> queryParamMap = request.queryParams().toSingleValueMap();

            REntityConfig entityConfig = RQLManager.getEntityConfig(entityName);
            if (!entityConfig.isAPI()) {
                throwError(entityName + " is not an API");
            }

            //get API script
            List<Map<String, Object>> rflScript = entityConfig.getApiScript();
            if (rflScript == null || rflScript.size() == 0) {
                throwError("No API RFL script is found for " + entityName);
            }

            //execute script
            RFLManger rflManger = new RFLManger();
            rflManger.register(rflScript, entityName);
            // The script output must be a map carrying a "fileName" and a byte[] "content"; the
            // checks below enforce both.
            Map<String, Object> rflOutput = RQLUtils.toMap(rflManger.executeStart("request", queryParamMap));

            if (!rflOutput.containsKey("fileName") || !rflOutput.containsKey("content")) {
                throwError("No fileName, content filed are returned by RFLManger.executeStart");
            }

            if (!(rflOutput.get("content") instanceof byte[])) {
                throwError("content is not a byte array");
            }

            // The bytes go into a single buffer and are sent as an attachment, with Content-Length
            // set to the array length.
            DataBufferFactory dataBufferFactory = new DefaultDataBufferFactory();
            byte[] byteArray = (byte[]) rflOutput.get("content");
            DataBuffer dataBuffer = dataBufferFactory.wrap(byteArray);

            // Return the byte array as an octet stream
            return ServerResponse.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + rflOutput.get("fileName"))
                    .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(byteArray.length))
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(BodyInserters.fromDataBuffers(Mono.just(dataBuffer)));
        }catch(Exception err){
            return RServerUtils.getServerErrorResponseForAPI(err);
        }
    }

}
