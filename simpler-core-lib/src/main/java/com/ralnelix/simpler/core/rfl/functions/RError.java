/*
 * Fails a flow on purpose: the configured inputs are resolved against the previous output, joined
 * into a message and thrown as a RuntimeException. Because executeDry always throws, execute
 * passes that exception to its caller instead of reaching a next function.
 */
package com.ralnelix.simpler.core.rfl.functions;

import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import java.util.List;

import lombok.NonNull;

public class RError extends RFLFunction {

    public RError(RFLManger rflManger, RFunctionConfig config) {
        super(rflManger, config);
    }


    @Override
    public RDryResult getDryErrorResult(Object previousOutput, String message) {
        return new RDryResult(
                this,
                null,
                previousOutput,
                message,
                null,
                "error"
        );
    }

    @Override
    public RDryResult executeDry(Object previousOutput) {
        // Each resolved element's toString is appended with no separator, so inputs ["Order ", 42,
        // " failed"] give "Order 42 failed".
        List<Object> input = getInput(previousOutput);
        StringBuilder stringBuilder = new StringBuilder();
        for (Object object: input) {
            stringBuilder.append(object.toString());
        }
        throw new RuntimeException(stringBuilder.toString());
    }

    @NonNull
    @Override
    public RFLFunction execute(Object previousOutput) {
        RDryResult dryResult = executeDry(previousOutput);
        return dryResult.nextFunction
                .execute(dryResult.output);
    }

    @Override
    public void validate() throws RFLValidationException {
        // Passes 1 and 50 to the config's input check, whereas If passes 0 and 0.
        config.validateInput(1, 50);
    }

    public static String getUIConfig() {
        return """
                {
                    "version": "1.0.0",
                    "group": "General",
                    "title": "RError",
                    "message": "Throw an error",
                    "bgColor": "rgb(225 29 72)",
                    "image": {
                        "imageName": "error.png",
                        "imageUrl": "https://assets.example/error.png",
                        "operation": "QueryOperation.QUERY"
                    }
                }
                """;
    }

    /**
     * Hides the base props: outputAs, extractOutputUpto and saveOutputToVariable are set to null,
     * and input becomes a mandatory list labelled as the error message.
     */
    public static String getPropsUIConfig() {
        return """
                {
                    "outputAs": null,
                    "extractOutputUpto": null,
                    "saveOutputToVariable": null,
                    "input": {
                            "displayName": "Error Message",
                            "type": "string",
                            "isMandatory": true,
                            "defaultValue": "$.output",
                            "isBaseProp": true,
                            "placeholder": "You can enter evaluatable message",
                            "isList": true,
                            "order": 1
                        }
                }
                """;
    }
}
