/*
 * Common base for flow steps. Each step holds the manager that resolves next functions and
 * variables, plus its own config, both fixed at construction. Subclasses supply executeDry to run
 * one step and report its next function, execute to continue along the chain, validate for config
 * checks and getDryErrorResult for error reporting. getInput gives subclasses the configured input
 * list resolved against a parent output.
 */
package com.ralnelix.simpler.core.rfl.functions;

import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.RInputTransformer;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import java.util.List;

public abstract class RFLFunction {

    public final RFLManger rflManger;
    public final RFunctionConfig config;

    /**
     * Evaluates only this step and returns a result naming the next function; the subclasses shown
     * build execute on top of it.
     */
    public abstract RDryResult executeDry(Object previousOutput);

    /**
     * Returns the function where the run stops: REnd returns itself, and the others return what
     * the next function's execute returns.
     */
    public abstract RFLFunction execute(Object previousOutput);

    public abstract void validate() throws RFLValidationException;


    public RFLFunction(RFLManger rflManger, RFunctionConfig config) {
        this.rflManger = rflManger;
        this.config = config;
    }

    /**
     * Builds a new RInputTransformer on each call from this config and the manager's
     * variableRegistry, then applies it to config.input with the parent output.
     */
    public List<Object> getInput(Object parentOutput) {

            return new RInputTransformer(
                    config,
                    rflManger.variableRegistry
            ).transformInputList(config.input, parentOutput);

    }

    public abstract RDryResult getDryErrorResult(Object previousOutput, String message);


    /**
     * Base property definitions as JSON. Subclasses declare static methods with the same name,
     * which hide this one instead of overriding it. In the name regex, the text block turns four
     * backslashes into two, which JSON reads as one, leaving \s.
     */
    public static String getPropsUIConfig() {
        return """
                {
                    "name": {
                        "displayName": "Function Name",
                        "type": "string",
                        "isMandatory": true,
                        "minCharacters": 4,
                        "maxCharacters": 50,
                        "regex": "^[A-Za-z]{2}[A-Za-z0-9]*[_]?[A-Za-z\\\\s]+$",
                        "isBaseProp": true,
                        "placeholder": "Ex: yourFunctionName",
                        "order": 0
                    },
                    "input": {
                        "displayName": "Input",
                        "type": "string",
                        "isMandatory": true,
                        "defaultValue": "$.output",
                        "isBaseProp": true,
                        "placeholder": "$.output or $.input or $.dmlRequest...",
                        "isList": true,
                        "order": 1
                    },
                    "outputAs": {
                        "displayName": "Output Alias",
                        "type": "string",
                        "isMandatory": false,
                        "isBaseProp": true,
                        "placeholder": "Use an alias instead the $.output in next function",
                        "order": 2
                    },
                     "extractOutputUpto": {
                        "displayName": "Extract Output Upto",
                        "type": "string",
                        "isMandatory": false,
                        "isBaseProp": true,
                        "placeholder": "$.output or $.input or $.dmlRequest...",
                        "order": 3
                    },
                    "saveOutputToVariable": {
                        "displayName": "Save output to variable",
                        "type": "string",
                        "isMandatory": false,
                        "isBaseProp": true,
                        "order": 4
                    },
                    "return": {
                        "displayName": "Return",
                        "type": "string",
                        "isMandatory": true,
                        "isBaseProp": true,
                        "placeholder": "RNext or REnd or next function name",
                        "skipInUi": true,
                        "skipValidation": true,
                        "order": 5
                    }
                }
                """;
    }
}
