/*
 * Runs a cached RFL flow for a hook and action, binding the inputs to the variable named request.
 */
package com.ralnelix.simpler.core.rfl;

public class RFLExecutor {

    public Object execute(String hookName, String action, Object inputs) {
        RFLManger rflManger = RFLCacheRegistry.getInstance().get(hookName, action);
        String inputVariableName = "request";
        return rflManger.executeStart(inputVariableName, inputs);
    }

}
