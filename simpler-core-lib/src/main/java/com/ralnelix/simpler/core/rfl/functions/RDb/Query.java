/*
 * Runs an RQL query as one step of an RFL function chain. Input position 0 holds the RQL as JSON,
 * and any later positions are bind parameters. RQLUtils substitutes the parameters into the text,
 * which is parsed into a map reported as the dry input and into an RQueryRequest sent to a new
 * RQLClient. The returned rows become maps, are transformed and registered, and execute passes
 * them on to the next function.
 */
package com.ralnelix.simpler.core.rfl.functions.RDb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralnelix.simpler.core.RQLClient;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rfl.RFLError;
import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.RInputTransformer;
import com.ralnelix.simpler.core.rfl.functions.RFLFunction;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.RQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

public class Query extends RFLFunction {

    public Query(RFLManger rflManger, RFunctionConfig config) {
        super(rflManger, config);
    }

    @Override
    public RDryResult getDryErrorResult(Object previousOutput, String message){
        List<Object> input = getInput(previousOutput);

        Object dryInput = null;
        try {
            // Rebuilds the bound query so an error result can still show it. With input [rql, 5,
            // "a"] the params are [5, "a"]; with only [rql] they are an empty list.
            List<Object> params = input.size() > 1 ? input.subList(1, input.size()) : new ArrayList<>();
            String jsonRql = RQLUtils.replaceBindParams(RQLUtils.toString(input.get(0)), params);
            dryInput = RQLUtils.toMapFromJsonString(jsonRql);
        } catch (JsonProcessingException e) {
            // If the bound text cannot be parsed as JSON, the parse error replaces the caller's
            // message and dryInput stays null.
            message = e.getMessage();
        }
        return new RDryResult(this, rflManger.getNextFunction(), dryInput, message, null, "error");
    }

    @Override
    public RDryResult executeDry(Object previousOutput) {

        RQLClient rqlClient = new RQLClient();
        List<Object> input = getInput(previousOutput);
        Object dryInput;

        List<Map<String, Object>> rows;
        try {
            // subList gives a view of positions 1 onward rather than a copy.
            List<Object> params = input.size() > 1 ? input.subList(1, input.size()) : new ArrayList<>();
            String jsonRql = RQLUtils.replaceBindParams(RQLUtils.toString(input.get(0)), params);
            // The same bound string is parsed twice: once into a map for the dry result, and once
            // into the request that is actually run.
            dryInput = RQLUtils.toMapFromJsonString(jsonRql);
            RQueryRequest rQueryRequest = RQueryRequest.fromJsonString(jsonRql);
            rows = rqlClient.query(rQueryRequest).stream().map(DBRow::toMap).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure in binding, parsing or querying ends the step with an RFLError that
            // carries only the message.
            throw RFLError.error(e.getMessage());
        }

        Object transformedOutput = new RInputTransformer(config, rflManger.variableRegistry).transformOutput(rows);
        // The transformed rows are registered under this function's config before the dry result
        // is built.
        rflManger.variableRegistry.register(config, transformedOutput);

        return new RDryResult(this, rflManger.getNextFunction(), dryInput, transformedOutput, transformedOutput);
    }

    @Override
    @NonNull
    public RFLFunction execute(Object previousOutput) {

        RDryResult dryResult = executeDry(previousOutput);
        // Returns the next function's execute result, so the rest of the chain runs within this
        // call.
        return dryResult.nextFunction.execute(dryResult.output);
    }

    @Override
    public void validate() throws RFLValidationException {
        // Accepts the RQL alone or the RQL followed by bind parameters. A null or empty input list
        // throws.
        if(config.input != null && config.input.size() >= 1)
            return;

        throw new RFLValidationException("Invalid Rdb.Query input, RQL and bind params are required");
    }

    public static String getUIConfig() {
        return """
                {
                    "version": "1.0.0",
                    "group": "RDatabase",
                    "title": "RDb.Query",
                    "message": "Query entity using RQL",
                    "bgColor": "rgb(244 114 182)",
                    "image": {
                        "imageName": "db_query.png",
                        "imageUrl": "https://assets.example/db_query_2.png",
                        "operation": "QueryOperation.QUERY"
                    }
                }
                """;
    }

    /**
     * The rql property comes first and the bind params, marked as a list, second, mirroring
     * position 0 and positions 1 onward of the input.
     */
    public static String getPropsUIConfig() {
        return """
                {
                    "rql": {
                        "displayName": "RQL Script",
                        "type": "string",
                        "component": "code",
                        "isMandatory": true,
                        "minCharacters": 3,
                        "maxCharacters": 10000,
                        "isRql": true,
                        "order": 1
                    },
                    "input": {
                        "displayName": "Bind Params",
                        "type": "string",
                        "isMandatory": true,
                        "isBaseProp": true,
                        "placeholder": "Enter CSV evaluable values",
                        "isList": true,
                        "order": 2
                    }
                }
                """;
    }
}
