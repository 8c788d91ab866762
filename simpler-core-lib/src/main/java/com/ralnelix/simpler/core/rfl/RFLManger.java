/*
 * Registers an RFL script, which is a JSON list of step objects, and runs it as a chain of
 * RFLFunction objects. register keeps the script as JSON text and builds and validates every
 * function immediately, so a bad step fails at registration. executeStart resets the variables,
 * rebuilds the functions from that text and begins at an RStart. getNextFunction then moves
 * currentFunction on by position, by name, or to a new REnd. register must come first, because
 * executeStart rebuilds from the stored text.
 */
package com.ralnelix.simpler.core.rfl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnelix.simpler.core.rfl.functions.REnd;
import com.ralnelix.simpler.core.rfl.functions.RFLFunction;
import com.ralnelix.simpler.core.rfl.functions.RStart;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RFLManger {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public VariableRegistry variableRegistry = new VariableRegistry();
    public String entity;

    // the script as it was registered: each run makes its functions anew from it, as RInputTransformer edits inputs in place
    private String rflJson;
    private List<RFLFunction> functions = new ArrayList<>();
    private RFLFunction currentFunction;

    /**
     * The hook name also serves as the entity, and a parse failure is reported with it and
     * Jackson's message.
     */
    public void register(String rflJson, String hookName) {
        try {
            register(objectMapper.readValue(rflJson, new TypeReference<List<Map<String, Object>>>() {
            }), hookName);
        } catch (JsonProcessingException e) {
            throw RFLError.error("Invalid RFL script for " + hookName + ", " + e.getMessage());
        }
    }

    public void register(List<Map<String, Object>> rflScript, String entity) {
        this.entity = entity;
        try {
            // The script is written back to text so each createFunctions call can parse fresh maps
            // that no earlier run has touched.
            this.rflJson = objectMapper.writeValueAsString(rflScript);
        } catch (JsonProcessingException e) {
            throw RFLError.error("Invalid RFL script for " + entity + ", " + e.getMessage());
        }
        this.functions = createFunctions();
    }

    private List<RFLFunction> createFunctions() {
        List<RFLFunction> newFunctions = new ArrayList<>();
        try {
            for (Map<String, Object> function : objectMapper.readValue(rflJson, new TypeReference<List<Map<String, Object>>>() {
            })) {
                newFunctions.add(createFunction(new RFunctionConfig(function)));
            }
        } catch (JsonProcessingException e) {
            throw RFLError.error(e.getMessage());
        }
        return newFunctions;
    }

    private RFLFunction createFunction(RFunctionConfig config) {
        RFLFunction function;
        try {
            // The type names a class in RFLFunction's package, so "If" loads If there. The class
            // needs a public (RFLManger, RFunctionConfig) constructor, and any reflection failure
            // or a class that is not an RFLFunction gives the same unknown-type error.
            function = (RFLFunction) Class.forName(RFLFunction.class.getPackageName() + "." + config.type)
                    .getConstructor(RFLManger.class, RFunctionConfig.class)
                    .newInstance(this, config);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw RFLError.error("Unknown RFL function type " + config.type);
        }
        try {
            function.validate();
        } catch (RFLValidationException e) {
            throw RFLError.error(e.getMessage());
        }
        return function;
    }

    /**
     * Synchronized because a run replaces the shared registry, function list and current function.
     */
    public synchronized Object executeStart(String inputVariableName, Object input) {
        variableRegistry = new VariableRegistry();
        variableRegistry.setVariable(inputVariableName, input);
        functions = createFunctions();
        currentFunction = new RStart(this, new RFunctionConfig(Map.of("type", "RStart")));
        // The chain's last function is cast to REnd, and its end result is returned.
        return ((REnd) currentFunction.execute(input)).getEndResult();
    }

    public RFLFunction getNextFunction() {
        // A step without a string return moves on by position.
        return getNextFunction(currentFunction.config.returnName == null ? "RNext" : currentFunction.config.returnName);
    }

    public RFLFunction getNextFunction(String name) {
        // The RStart is not in the list, so indexOf gives -1, next is 0 and the run begins at the
        // first function.
        int next = functions.indexOf(currentFunction) + 1;
        if ("RNext".equals(name) && next < functions.size()) {
            currentFunction = functions.get(next);
        } else if ("REnd".equals(name) || "RNext".equals(name)) {
            currentFunction = new REnd(this, new RFunctionConfig(REnd.getTemplate()));
        } else {
            // Any other name picks the first function with that name, or fails.
            currentFunction = functions.stream().filter(f -> name.equals(f.config.name)).findFirst()
                    .orElseThrow(() -> RFLError.error("No RFL function found with name " + name));
        }
        return currentFunction;
    }
}
