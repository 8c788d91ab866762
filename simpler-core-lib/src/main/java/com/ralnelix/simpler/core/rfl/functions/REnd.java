/*
 * Terminal step of a flow: it keeps the previous output as the end result and never names a next
 * function. execute returns this instance, so a chain of execute calls that reaches it unwinds
 * back with REnd, and getEndResult then gives the stored output.
 */
package com.ralnelix.simpler.core.rfl.functions;

import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import java.util.Map;

import lombok.NonNull;

public class REnd extends RFLFunction {

    /**
     * Overwritten on every executeDry or execute call, so it holds only the latest run's output.
     */
    public Object endOutput;

    public REnd(RFLManger rflManger, RFunctionConfig config) {
        super(rflManger, config);
    }

    @Override
    public RDryResult getDryErrorResult(Object previousOutput, String message) {
        return new RDryResult(
            this,
            null,
            null,
            message,
            null,
                "error"
        );
    }

    @Override
    public RDryResult executeDry(Object previousOutput) {
        // The dry result carries a null next function, which marks this step as the last one.
        endOutput = previousOutput;
        return  new RDryResult(
                this,
                null,
                null,
                endOutput,
                endOutput
        );
    }

    @NonNull
    @Override
    public RFLFunction execute(Object previousOutput) {
        endOutput = previousOutput;
        return this;
    }


    public Object getEndResult() {
        return endOutput;
    }

    @Override
    public void validate() throws RFLValidationException {
        // do nothing;
    }

    /**
     * Minimal config map for this step; Map.of makes it immutable.
     */
    public static Map<String, Object> getTemplate() {
        return Map.of("type", "REnd");
    }

    public static String getUIConfig() {
        return """
                {
                    "version": "1.0.0",
                    "group": "General",
                    "title": "REnd",
                    "message": "End the flow",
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
