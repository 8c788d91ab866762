/*
 * Updates rows of a named entity as one step of an RFL function chain. executeDry takes the entity
 * name from input position 0 and the rows from position 1, passes both to a new RQLClient's
 * updateAny, and turns each returned DBRow into a map. The list is transformed, registered in the
 * variable registry and returned with the next function, and execute continues the chain with it.
 * The static methods return constant JSON that describes the step and its two properties.
 */
package com.ralnelix.simpler.core.rfl.functions.RDb;

import com.ralnelix.simpler.core.RQLClient;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rfl.RFLError;
import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.RInputTransformer;
import com.ralnelix.simpler.core.rfl.functions.RFLFunction;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

public class Update extends RFLFunction {

    public Update(RFLManger rflManger, RFunctionConfig config) {
        super(rflManger, config);
    }

    @Override
    public RDryResult getDryErrorResult(Object previousOutput, String message){

        List<Object> input = getInput(previousOutput);
        // On error, the raw input list is kept as the reported input, the message fills the output
        // slot and the final output is null.
        return new RDryResult(this, rflManger.getNextFunction(), input, message, null, "error");
    }

    @Override
    public RDryResult executeDry(Object previousOutput) {

        // Creating the client inside the method keeps every execution independent of the others.
        RQLClient rqlClient = new RQLClient();
        List<Object> input = getInput(previousOutput);
        Object dryInput;

        List<Map<String, Object>> rows;
        try {
            // A non-string value at position 0 makes this cast throw, which the catch below
            // reports as an RFLError.
            String entityName = (String)input.get(0);
            dryInput = input;
            // Reports the rows returned by updateAny, one map per DBRow, in the order they were
            // returned.
            rows = rqlClient.updateAny(entityName, input.get(1)).stream().map(DBRow::toMap).collect(Collectors.toList());
        } catch (Exception e) {
            throw RFLError.error(e.getMessage());
        }

        Object transformedOutput = new RInputTransformer(config, rflManger.variableRegistry).transformOutput(rows);
        // The value registered here is the same object passed on to the next function.
        rflManger.variableRegistry.register(config, transformedOutput);

        return new RDryResult(this, rflManger.getNextFunction(), dryInput, transformedOutput, transformedOutput);
    }

    @Override
    @NonNull
    public RFLFunction execute(Object previousOutput) {

        RDryResult dryResult = executeDry(previousOutput);
        // Returns the next function's own execute result, so the remaining steps run nested inside
        // this call.
        return dryResult.nextFunction.execute(dryResult.output);
    }

    @Override
    public void validate() throws RFLValidationException {
        // Passes 2 as both bounds, matching the entity name and rows that executeDry reads.
        config.validateInput(2, 2);
    }

    public static String getUIConfig() {
        return """
                {
                    "version": "1.0.0",
                    "group": "RDatabase",
                    "title": "RDb.Update",
                    "message": "Update row/rows using RQL",
                    "bgColor": "rgb(244 114 182)",
                    "image": {
                                 "imageName": "db_update.png",
                                 "imageUrl": "https://assets.example/db_update.png",
                                 "operation": "QueryOperation.QUERY"
                               }
                }
                """;
    }

    /**
     * The entity property is ordered first and the rows second, matching input positions 0 and 1.
     */
    public static String getPropsUIConfig() {
        return """
                {
                    "entity": {
                        "displayName": "Entity Name",
                        "type": "string",
                        "isMandatory": true,
                        "isBaseProp": true,
                        "placeholder": "Enter a valid entity name",
                        "order": 1
                     },
                     "input": {
                        "displayName": "Row/Rows",
                        "type": "string",
                        "component": "code",
                        "isMandatory": true,
                        "isBaseProp": true,
                        "placeholder": "Enter a json array or json map to be updated",
                        "order": 2
                    }
                }
                """;
    }
}
