/*
 * Record of one step: the function, the function chosen after it, its input, result and output,
 * and a status.
 */
package com.ralnelix.simpler.core.rfl.types;

import com.ralnelix.simpler.core.rfl.functions.RFLFunction;

public class RDryResult {
    public RFLFunction function;
    public RFLFunction nextFunction;
    public Object input;
    public Object result;
    public Object output;
    public String status;

    public RDryResult(RFLFunction function, RFLFunction nextFunction, Object input, Object result, Object output) {
        // This form sets the status to "success".
        this(function, nextFunction, input, result, output, "success");
    }

    public RDryResult(RFLFunction function, RFLFunction nextFunction, Object input, Object result, Object output, String status) {
        this.function = function;
        this.nextFunction = nextFunction;
        this.input = input;
        this.result = result;
        this.output = output;
        this.status = status;
    }
}
