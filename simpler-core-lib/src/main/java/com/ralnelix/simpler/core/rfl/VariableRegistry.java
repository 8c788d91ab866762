/*
 * Holds named variables in one HashMap shared with callers; getVariables and getMap both return
 * the live map, not a copy.
 */
package com.ralnelix.simpler.core.rfl;

import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import java.util.HashMap;
import java.util.Map;

public class VariableRegistry {
    private final Map<String, Object> variables;

    public VariableRegistry() {
        this.variables = new HashMap<>();
    }

    /**
     * Stores output under outputAs only when saveOutputToVariable is set, in which case outputAs
     * is required and must not be taken yet.
     */
    public void register(RFunctionConfig functionConfig, Object output) {
        if(functionConfig.saveOutputToVariable != null && functionConfig.outputAs == null) throw RFLError.error("To saveOutputToVariable, you need to declare outputAs unique alias name");
        if(functionConfig.saveOutputToVariable != null) {
            String outputAs = functionConfig.outputAs;
            if(variables.containsKey(outputAs)) {
               throw RFLError.error(outputAs + " such variable is already exists");
            }
            variables.put(outputAs, output);
        }
    }

    public Object getVariable(String key) {
        return variables.get(key);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public Map<String, Object> getMap() {
        return this.variables;
    }

    /**
     * Unlike register, this overwrites an existing name without complaint.
     */
    public void setVariable(String key, Object value) {
        this.variables.put(key, value);
    }
}
