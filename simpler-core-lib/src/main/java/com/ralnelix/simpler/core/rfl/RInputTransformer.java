/*
 * Resolves $.-prefixed path strings into values by running reflective method-call chains.
 * transform picks the root, which is the variable map, the parent output or a root variable.
 * toCompilableExpression turns a dotted path like items.0.size() into get::items.get::0.size, and
 * evaluate invokes each call on the previous result, with evaluateProperClassAndValue choosing
 * each argument's parameter type.
 */
package com.ralnelix.simpler.core.rfl;

import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RInputTransformer {

    RFunctionConfig config;
    VariableRegistry variableRegistry;

    public RInputTransformer(RFunctionConfig config, VariableRegistry variableRegistry) {
        this.config = config;
        this.variableRegistry = variableRegistry;
    }

    // Arguments may carry a type prefix such as [int] or [string] that selects the parameter type
    public Map<Class<?>, Object> evaluateProperClassAndValue(Object arg, String methodName, Object value) {
        // Returns a one-entry map from parameter class to converted value; an argument without a
        // recognised prefix keeps its runtime class, normally String.
        Class<?> argClass = arg.getClass();
        // Bare numeric text becomes an int, so get::0 on a list matches List.get(int).
        if (RQLUtils.isProperNumber(arg)) {
            arg   = Integer.parseInt((String)arg);
            argClass = int.class;
        }
        if (arg.toString().startsWith("[object]")) {
            argClass = Object.class;
            arg = arg.toString().replace("[object]", "");
        }
        if (arg.toString().startsWith("[string]")) {
            argClass = String.class;
            arg = arg.toString().replace("[string]", "");
        }
        if (arg.toString().startsWith("[int]")) {
            argClass = int.class;
            arg = Integer.parseInt(arg.toString().replace("[int]", ""));
        }
        if (arg.toString().startsWith("[double]")) {
            argClass = double.class;
            arg = Double.parseDouble(arg.toString().replace("[double]", ""));
        }
        if (arg.toString().startsWith("[boolean]")) {
            argClass = boolean.class;
            arg = Boolean.parseBoolean(arg.toString().replace("[boolean]", ""));
        }
        if (arg.toString().startsWith("[CharSequence]")) {
            argClass = CharSequence.class;
            arg = arg.toString().replace("[CharSequence]", "");
        }
        if (arg.toString().startsWith("[char]")) {
            argClass = char.class;
            String charArg = arg.toString().replace("[char]", "");
            // Only the first character is kept, so [char]abc yields 'a'.
            arg = charArg.isEmpty() ? charArg : charArg.charAt(0);
        }
        // getMethod matches declared types exactly and Map.get takes Object, so the key type must
        // be widened here; this applies to every argument of a get call on a map.
        if (RQLUtils.isMap(value) && "get".equals(methodName)) {
            argClass = Object.class;
        }
        return Map.of(argClass, arg);
    }

    // The expression is a dot-separated chain of calls written as method::arg1::arg2
    public Object evaluate(Object value, String expression) {
        // Example: on a map holding a list under a, get::a.size calls get(Object) with "a", then
        // size() on that list. Arguments cannot contain a dot or ::, since those split the
        // expression first.
        try {
            String[] methodCalls = expression.split("\\.");
            for (String methodCall : methodCalls) {
                String[] methodAndArgs = methodCall.split("::");
                String methodName = methodAndArgs[0];
                String[] args = Arrays.copyOfRange(methodAndArgs, 1, methodAndArgs.length);
                Object finalResult = value;
                List<Map<Class<?>, Object>> argsInfoList = Arrays.stream(args).map(r -> evaluateProperClassAndValue(r, methodName, finalResult)).toList();
                List<Class<?>> argClassesInfo = new ArrayList<>();
                for (Map<Class<?>, Object> map : argsInfoList) {
                    argClassesInfo.addAll(map.keySet());
                }
                // Each map has one entry, so the flattened values stay aligned with
                // argClassesInfo.
                Object[] argsInfo = argsInfoList.stream().flatMap(map -> map.values().stream()).toArray();
                // Only public methods with exactly these parameter types are found; a method
                // taking Integer is not found for an int argument.
                Method method = value.getClass().getMethod(methodName, argClassesInfo.toArray(new Class[0]));
                value = method.invoke(value, argsInfo);
            }
            return value;
        } catch (Exception e) {
            throw RFLError.error("Error while parsing expression " + expression + "\n" + e.getMessage());
        }

    }

    /**
     * Without extractOutputUpto the output is returned unchanged; otherwise that path is resolved
     * with output as the parent, so $.output.result reads key result of a map output.
     */
    public Object transformOutput(Object output) {
        if(config.extractOutputUpto != null) {
            String outputPath = config.extractOutputUpto;
            return transform(outputPath, output);
        }
        return output;
    }

    /**
     * Plain segments become get lookups, and segments shaped like name(args) become calls with
     * their comma-separated arguments joined by ::, so items.0.substring(1, 3) gives
     * get::items.get::0.substring::1::3.
     */
    private String toCompilableExpression(String methodExpression) {
        // a single call already written as method::arg is taken as it is; a plain name is a key, as in a longer path
        if(!methodExpression.contains(".") && methodExpression.contains("::")) return methodExpression;
        String listItemAccessor = ".get::";
        StringBuilder compilableExpression = new StringBuilder();
        for(String method : methodExpression.split("\\.")) {
            if(RQLUtils.regexMatch("\\w+\\((\\w+(?:,\\s*\\w+)*)?\\)", method)){
                String methodName = method.split("\\((\\w+(?:,\\s*\\w+)*)?\\)")[0];
                String methodArgs = method.replace(methodName, "").replace("(", "").replace(")", "").trim();
                compilableExpression.append(".").append(methodName);
                if(methodArgs.length() > 0) {
                    for(String methodArg : methodArgs.split(",")) {
                        methodArg = methodArg.trim();
                        compilableExpression.append("::").append(methodArg);
                    }
                }
            }
            else {
                compilableExpression.append(listItemAccessor).append(method);
            }
        }
        return compilableExpression.substring(1);
    }

    public Object transform(Object input, Object parentOutput) {
        if(input instanceof String inputString) {
            // Only the first name becomes a get key; later segments are used as written, so
            // $.variable.cart.size runs get::cart then size().
            if (inputString.startsWith("$.variable.")) {
                return evaluate(variableRegistry.getMap(),inputString.replace("$.variable.", "get::"));
            }
            if (inputString.startsWith("$.variable")) {
               return variableRegistry.getMap();
            }
            // With outputAs set to cart, paths starting $.cart resolve against parentOutput just
            // like $.output ones.
            String outputAs = config.outputAs != null ? "$."+config.outputAs+"." : null;
            if (inputString.startsWith("$.output.") || (outputAs != null && inputString.startsWith(outputAs))) {
                String methodExpression = inputString.replace("$.output.", "").replace(outputAs != null ? outputAs : "", "");
                return evaluate(parentOutput, toCompilableExpression(methodExpression));
            }
            else if (inputString.startsWith("$.output") || (outputAs != null && inputString.startsWith(outputAs.substring(0, outputAs.length() - 1)))){
                return parentOutput;
            }
            else if (inputString.startsWith("$.")) {
                Map<String, Object> rootVariables = variableRegistry.getVariables();
                String methodExpression = inputString.replaceFirst(Pattern.quote("$."), Matcher.quoteReplacement(""));
                // The path must start with a root variable name: $.dmlRequest.entity compiles to
                // get::dmlRequest.get::entity on the variables map, and $.dmlRequest returns the
                // value directly. An unmatched path is returned as the unchanged string.
                for(String key : rootVariables.keySet()) {
                    if(methodExpression.startsWith(key+".")) {
                        String compiledExpression = toCompilableExpression(methodExpression);
                        return evaluate(rootVariables, compiledExpression);
                    }
                    else if(methodExpression.equals(key)) {
                        return rootVariables.get(key);
                    }
                }
            }
        } else {
            // Lists and maps are resolved entry by entry with the same parentOutput, and input
            // itself is returned; other non-string values, null included, pass through as they
            // are.
            if (input instanceof List) {
                List<Object> list = RQLUtils.toList(input);
                list.replaceAll(entry -> transform(entry, parentOutput));
            } else if(input instanceof Map) {
                Map<String, Object> mapInput = RQLUtils.toMap(input);
                for(Object key : mapInput.keySet().toArray()) {
                    mapInput.put((String)key, transform(mapInput.get(key),parentOutput));
                }
            }
        }
        return input;
    }

    /**
     * Collects results into a new list instead of replacing entries of currentInput.
     */
    public List<Object> transformInputList(List<Object> currentInput, Object parentOutput) {
        List<Object> transformedList = new ArrayList<>();
        currentInput.forEach(entry -> transformedList.add(transform(entry, parentOutput)));
        return transformedList;
    }
}
