/*
 * Reads one RFL step, a JSON object, into typed fields; the "return" value is split by its type
 * into returnName or ifReturn.
 */
package com.ralnelix.simpler.core.rfl.types;

import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;

@ToString
public class RFunctionConfig {
    public final String name;
    public final String type;
    public final List<Object> input;
    public final Map<String, Object> params;
    public final String outputAs;
    public final String extractOutputUpto;
    public final String saveOutputToVariable;
    public final String returnName;
    public final Map<String, Object> ifReturn;

    public RFunctionConfig(Map<String, Object> function) {
        this.name = (String) function.get("name");
        this.type = (String) function.get("type");
        // A given input list or params map is cast and kept as the same object, not copied; a
        // missing one becomes empty and mutable.
        this.input = function.get("input") == null ? new ArrayList<>() : RQLUtils.toList(function.get("input"));
        this.params = function.get("params") == null ? new HashMap<>() : RQLUtils.toMap(function.get("params"));
        this.outputAs = (String) function.get("outputAs");
        this.extractOutputUpto = (String) function.get("extractOutputUpto");
        // Any value is kept as text, so true becomes "true".
        this.saveOutputToVariable = function.get("saveOutputToVariable") == null ? null : String.valueOf(function.get("saveOutputToVariable"));
        Object returns = function.get("return");
        this.returnName = returns instanceof String ? (String) returns : null;
        // A string return sets returnName and leaves ifReturn empty. A map sets ifReturn and
        // leaves returnName null. Anything else leaves both unset.
        this.ifReturn = RQLUtils.isMap(returns) ? RQLUtils.toMap(returns) : new HashMap<>();
    }

    public void validateInput(int min, int max) throws RFLValidationException {
        // Bounds are inclusive: RDb.Insert with one input checked against 2 to 2 gives "RDb.Insert
        // expects 2 to 2 inputs, but provided 1".
        if (input.size() < min || input.size() > max) {
            throw new RFLValidationException(type + " " + (name == null ? "" : name + " ")
                    + "expects " + min + " to " + max + " inputs, but provided " + input.size());
        }
    }
}
