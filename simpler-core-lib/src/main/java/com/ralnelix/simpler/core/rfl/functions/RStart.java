/*
 * Entry step of a flow: it passes the previous output through unchanged to whatever the manager's
 * no-argument getNextFunction returns. execute runs that dry step and then continues the chain
 * from there, returning what the next function returns.
 */
package com.ralnelix.simpler.core.rfl.functions;

import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import lombok.NonNull;

public class RStart extends RFLFunction {

    public RStart(RFLManger rflManger, RFunctionConfig config) {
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
        // Every payload slot carries the same previous output, because this step does no work of
        // its own.
        return new RDryResult(
            this,
            rflManger.getNextFunction(),
            previousOutput,
            previousOutput,
            previousOutput
        );
    }

    @NonNull
    @Override
    public RFLFunction execute(Object previousOutput) {
        RDryResult dryResult = executeDry(previousOutput);
        return dryResult.nextFunction
                .execute(dryResult.output);
    }

    /**
     * There is no config to check, since this step reads none.
     */
    @Override
    public void validate() throws RFLValidationException {
        // do nothing;
    }

    public static String getUIConfig() {
        return """
                {
                    "version": "1.0.0",
                    "group": "General",
                    "title": "RStart",
                    "message": "Start the flow",
                    "bgColor": "rgb(239 68 68)",
                    "image": {
                        "imageName": "end.png",
                        "imageUrl": "https://assets.example/end.png",
                        "operation": "QueryOperation.QUERY"
                    }
                }
                """;
    }

    public static String getPropsUIConfig() {
        return """
                {}
                """;
    }

}
