/*
 * Decides a branch in a flow: it evaluates either one comparison or a tree of AND/OR comparisons
 * held in config.params, then passes control to the function named under "True" or "False" in
 * config.ifReturn. execute calls executeDry, which registers variables and then uses
 * evaluateCondition for a single "condition", or evaluateConditionsMap and evaluateConditionsList
 * for nested "conditions". Each leaf ends in compare and its isEqual/isGt helpers, after its
 * inputs are transformed from the previous output. One dryInput map is shared across the whole
 * walk, and each leaf overwrites its "condition" and "input" entries, so the map shows the last
 * leaf evaluated.
 */
package com.ralnelix.simpler.core.rfl.functions;

import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.RInputTransformer;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class If extends RFLFunction {
      /**
       * Supported comparison names. Each key equals its constant name, and compare matches it
       * case-sensitively against the "condition" string.
       */
      public enum CONDITIONS {

        eq("eq"), neq("neq"), gt("gt"), lt("lt"), gte("gte"), lte("lte"),
        containElements("containElements"), notContainElements("notContainElements"),
        isNull("isNull"), isNotNull("isNotNull");

        private final String type;

        CONDITIONS(String type) {
            this.type = type;
        }

        public String getKey() {
            return this.type;
        }

        /**
         * Returns the keys in declaration order, from eq to isNotNull.
         */
        public static List<String> toList() {
            return Arrays.stream(values()).map(CONDITIONS::getKey).toList();
        }
    }
    /**
     * Operator keys accepted in a conditions tree. Matching is exact, so "and" is rejected.
     */
    public List<String> compoundOperators = List.of("AND", "OR");


    public If(RFLManger rflManger, RFunctionConfig config) {
        super(rflManger, config);
    }

    /**
     * Equality used by eq and neq. Two nulls or the same reference are equal, and a single null is
     * not. Classes must match unless both values are numbers. Numbers compare by doubleValue, so
     * an Integer 1 equals a Double 1.0, and Strings use equals. Any other type falls through to
     * false unless both arguments are the same reference, so two distinct List objects with the
     * same elements are not equal.
     */
    public boolean isEqual(Object input1, Object input2) {
        if (input1 == input2) {
            return true;
        }
        if (input1 == null || input2 == null) {
            return false;
        }
        if (input1.getClass() != input2.getClass() && !(input1 instanceof Number && input2 instanceof Number)) {
            return false;
        }
        if (input1 instanceof String && input2 instanceof String) {
            return input1.equals(input2);
        }
        if (input1 instanceof Number && input2 instanceof Number) {
            return ((Number) input1).doubleValue() == ((Number) input2).doubleValue();
        }
        return false;
    }

    /**
     * Backs both gt and lt, because compare swaps the arguments for lt. Values compare as doubles,
     * and anything that is not a Number, including null, throws.
     */
    public boolean isGt(Object input1, Object input2) {
        if (input1 instanceof Number && input2 instanceof Number) {
            return ((Number) input1).doubleValue() > ((Number) input2).doubleValue();
        } else {
            throw new RuntimeException("Invalid If function gt/lt inputs, only two numbers are allowed as input, but provided" + input1 + ", " + input2);
        }
    }

    /**
     * Inclusive form of isGt with the same Number-only rule, used only by gte.
     */
    public boolean isGte(Object input1, Object input2) {
        if (input1 instanceof Number && input2 instanceof Number) {
            return ((Number) input1).doubleValue() >= ((Number) input2).doubleValue();
        } else {
            throw new RuntimeException("Invalid If function gte inputs, only two numbers are allowed as input, but provided" + input1 + ", " + input2);
        }
    }

    /**
     * Inclusive less-than-or-equal with the same Number-only rule, used only by lte.
     */
    public boolean isLte(Object input1, Object input2) {
        if (input1 instanceof Number && input2 instanceof Number) {
            return ((Number) input1).doubleValue() <= ((Number) input2).doubleValue();
        } else {
            throw new RuntimeException("Invalid If function lte inputs, only two numbers are allowed as input, but provided" + input1 + ", " + input2);
        }
    }

    /**
     * Requires exactly length arguments, so eq with three inputs throws instead of ignoring the
     * extra one.
     */
    private void checkInputLength(List<Object> input, int length, String condition) {
        if (!(input.size() == length)) {
            throw new RuntimeException("Invalid If configuration, " + condition + " expects " + length + " arguments, but provided " + input);
        }
    }

    /**
     * Emptiness test for containElements and notContainElements. Null and empty lists or maps
     * count as empty. Any other non-null value, such as a number, counts as containing elements.
     */
    private boolean containElements(Object input) {
        if (input == null) {
            return false;
        }
        if (RQLUtils.isList(input)) {
            return RQLUtils.toList(input).size() > 0;
        } else if (RQLUtils.isMap(input)) {
            return RQLUtils.toMap(input).size() > 0;
        } else {
            return true;
        }
    }

    /**
     * Dispatches on the condition name, checks the argument count, then delegates. For eq/neq and
     * isNull/isNotNull, the comparison is matched against whether the positive form was asked for:
     * neq with [1, 2] gives false == false, which is true. An unknown name throws.
     */
    public boolean compare(String condition, List<Object> input) {
        if (CONDITIONS.eq.type.equals(condition) || CONDITIONS.neq.type.equals(condition)) {
            checkInputLength(input, 2, condition);
            return CONDITIONS.eq.type.equals(condition) == isEqual(input.get(0), input.get(1));
        } else if (CONDITIONS.gt.type.equals(condition) || CONDITIONS.lt.type.equals(condition)) {
            checkInputLength(input, 2, condition);
            // lt [3, 5] becomes isGt(5, 3), which is true.
            return CONDITIONS.gt.type.equals(condition) ? isGt(input.get(0), input.get(1)) : isGt(input.get(1), input.get(0));
        } else if (CONDITIONS.gte.type.equals(condition)) {
            checkInputLength(input, 2, condition);
            return isGte(input.get(0), input.get(1));
        } else if (CONDITIONS.lte.type.equals(condition)) {
            checkInputLength(input, 2, condition);
            return isLte(input.get(0), input.get(1));
        } else if (CONDITIONS.isNull.type.equals(condition) || CONDITIONS.isNotNull.type.equals(condition)) {
            checkInputLength(input, 1, condition);
            return CONDITIONS.isNull.type.equals(condition) == (input.get(0) == null);
        } else if (CONDITIONS.containElements.type.equals(condition)) {
            checkInputLength(input, 1, condition);
            return containElements(input.get(0));
        } else if (CONDITIONS.notContainElements.type.equals(condition)) {
            checkInputLength(input, 1, condition);
            return !containElements(input.get(0));
        } else {
            throw new RuntimeException("Unsupported If condition, currently we are supporting only " + CONDITIONS.eq.type + "," + CONDITIONS.neq.type + "," + CONDITIONS.gt.type + "," + CONDITIONS.lt.type
                    + "," + CONDITIONS.gte.type + "," + CONDITIONS.lte.type + "," + CONDITIONS.isNull.type + "," + CONDITIONS.isNotNull.type + "," + CONDITIONS.containElements.type + CONDITIONS.notContainElements.type );
        }
    }

    /**
     * A compound node is a map with exactly one key, either AND or OR. A map with two keys fails
     * this test even if both keys are operators.
     */
    private boolean isCompoundOperator(Map<String, Object> conditionMap) {
        if (conditionMap.size() != 1) {
            return false;
        }
        return compoundOperators.contains(conditionMap.keySet().toArray()[0]);
    }

    /**
     * A leaf needs a List under "input" and a String under "condition"; other keys are ignored.
     */
    private boolean isDirectCondition(Map<String, Object> conditionMap) {
        return conditionMap.get("input") != null && RQLUtils.isList(conditionMap.get("input")) && conditionMap.get("condition") != null && conditionMap.get("condition") instanceof String;
    }

    /**
     * Assumes isDirectCondition already held, because the String cast and the list conversion rely
     * on it. The raw inputs are transformed against the previous output before compare, and
     * dryInput records the transformed list, not the raw one.
     */
    private boolean evaluateCondition(Map<String, Object> conditionMap, Object previousOutput, Map<String, Object> dryInput) {
        String condition = (String) conditionMap.get("condition");
        List<Object> input = RQLUtils.toList(conditionMap.get("input"));
        input = new RInputTransformer(config, rflManger.variableRegistry).transformInputList(input, previousOutput);
        dryInput.put("condition", condition);
        dryInput.put("input", input);
        return compare(condition, input);
    }


    /**
     * Folds one result into a running value. A null running value means this is the first operand,
     * so it is returned as is. After that, AND and OR combine the two values, and any other
     * operator keeps only the current result.
     */
    private boolean getCompoundResult(String operator, Boolean prevResult, boolean currResult) {
        if (prevResult == null) {
            return currResult;
        }
        if (operator.equals("AND")) {
            return prevResult && currResult;
        } else if (operator.equals("OR")) {
            return prevResult || currResult;
        }
        return currResult;
    }

    /**
     * Each element must be either a single-key AND/OR map, which is recursed into, or a leaf
     * condition; anything else throws. All elements are evaluated with no short-circuit, so a bad
     * comparison late in the list still throws after the result is settled. Example AND [eq [1,
     * 1], gt [2, 5]]: the first gives true, then true && false gives false. An empty list leaves
     * the result null and returns false.
     */
    private boolean evaluateConditionsList(String operator, List<Object> conditionList, Object previousOutput, Map<String, Object> dryInput) {
        Boolean result = null;
        for (Object conditionObj : conditionList) {
            if (!RQLUtils.isMap(conditionObj)) {
                throw new RuntimeException("Only a direct RFL if condition is expected at this position, but provided " + conditionObj);
            }
            Map<String, Object> conditionMap = RQLUtils.toMap(conditionObj);
            if (isCompoundOperator(conditionMap)) {
                boolean currResult = evaluateConditionsMap(conditionMap, previousOutput, dryInput);
                result = getCompoundResult(operator, result, currResult);
            } else if (isDirectCondition(conditionMap)) {
                boolean currResult = evaluateCondition(conditionMap, previousOutput, dryInput);
                result = getCompoundResult(operator, result, currResult);
            } else {
                throw new RuntimeException("Only a compound RFl If operator such as AND/OR, or  a direct RFL if condition is expected at this position, but provided " + conditionObj);
            }
        }
        return Boolean.TRUE.equals(result);
    }

    /**
     * Each key must be AND or OR with a list value. Several keys are folded in map iteration
     * order, each using its own operator against the running value: {AND: [...] giving true, OR:
     * [...] giving false} yields true || false, which is true. An empty map returns false.
     */
    private boolean evaluateConditionsMap(Map<String, Object> conditionsMap, Object previousOutput, Map<String, Object> dryInput) {
        Boolean result = null;
        for (Map.Entry<String, Object> entry : conditionsMap.entrySet()) {
            String operator = entry.getKey();
            if (compoundOperators.contains(operator) && RQLUtils.isList(entry.getValue())) {
                List<Object> conditionList = RQLUtils.toList(entry.getValue());
                boolean currResult = evaluateConditionsList(operator, conditionList, previousOutput, dryInput);
                result = getCompoundResult(operator, result, currResult);
            } else {
                throw new RuntimeException("Only compound If operators with list such as AND/OR are allowed at this position, but provided " + operator);
            }
        }
        return Boolean.TRUE.equals(result);
    }

    /**
     * Looks up the branch target by the name stored under "True" or "False"; validate checks that
     * both are strings.
     */
    public RFLFunction nextFunction(boolean trueFalse) {
        return trueFalse
                ? rflManger.getNextFunction((String) config.ifReturn.get("True"))
                : rflManger.getNextFunction((String) config.ifReturn.get("False"));
    }

    @Override
    public RDryResult getDryErrorResult(Object previousOutput, String message) {
        Object dryInput = getInput(previousOutput);
        if ( config.params.get("condition") != null) {
           dryInput = config.params.get("condition");
        } else if (config.params.get("conditions") != null) {
           dryInput = config.params.get("conditions");
        }
        return new RDryResult(
                this,
                rflManger.getNextFunction(),
                dryInput,
                message,
                null,
                "error"
        );
    }

    @Override
    public RDryResult executeDry(Object previousOutput) {
        // Runs before any leaf input is transformed, so every transformation in this call happens
        // after the registry has received this config and previous output.
        rflManger.variableRegistry.register(config, previousOutput);
        Boolean result = null;
        Map<String, Object> dryInput = new HashMap<>();
        // "condition" wins when both keys are set. If neither is set, result stays null and the
        // False branch is taken.
        if ( config.params.get("condition") != null) {
            result =  evaluateCondition( config.params, previousOutput, dryInput);
        } else if (config.params.get("conditions") != null) {
            result =  evaluateConditionsMap(RQLUtils.toMap(config.params.get("conditions")),previousOutput, dryInput);
        }
        // The message is the result as text passed through toProperCase, and the previous output
        // is passed unchanged as the last argument.
        return new RDryResult(
                this,
                nextFunction(Boolean.TRUE.equals(result)),
                dryInput,
                RQLUtils.toProperCase(String.valueOf(Boolean.TRUE.equals(result))),
                previousOutput);
    }

    @Override
    public RFLFunction execute(Object previousOutput) {
        // Delegates to the chosen branch and returns whatever that function's execute returns, so
        // the chain keeps running until some function returns without delegating.
        RDryResult dryResult = executeDry(previousOutput);
        return dryResult.nextFunction
            .execute(dryResult.output);
    }

    @Override
    public void validate() throws RFLValidationException {
        config.validateInput(0, 0); // THere is no input param for If, which meaning that the params of the function itself will have input
        // At least one of the two keys is required, and both may be present.
        if (config.params.get("condition") == null && config.params.get("conditions") == null) {
            throw new RFLValidationException("Invalid If function condition or conditions key is mandatory!");
        }
        if (config.params.get("conditions") != null && !RQLUtils.isMap(config.params.get("conditions"))) {
            throw new RFLValidationException("Invalid If function input configuration, conditions should be a list");
        }
        // With "condition", the params map itself must carry the "input" list and the "condition"
        // string, because evaluateCondition reads them from there.
        if (config.params.get("condition") != null && !isDirectCondition(config.params)) {
            throw new RuntimeException("Invalid If function configuration, expecting input list and condition map, but provided \n" + config);
        }

        // Both branch names are required as strings, because nextFunction casts them to String for
        // the lookup.
        if (!config.ifReturn.containsKey("True") || !config.ifReturn.containsKey("False")) {
            throw new RFLValidationException("Invalid If function input configuration, this function expects map with true and false keys as return");
        }
        Object tReturn = config.ifReturn.get("True");
        Object fReturn = config.ifReturn.get("False");
        if (!(tReturn instanceof String) || !(fReturn instanceof String)) {
            throw new RFLValidationException("Invalid If function input configuration, true and false returns should be string");
        }
    }

    /**
     * Static display metadata returned as JSON text.
     */
    public static String getUIConfig() {
        return """
                {
                    "version": "1.0.0",
                    "group": "Branching",
                    "title": "If",
                    "message": "Evaluate a condition",
                    "bgColor": "rgb(234 179 8)",
                    "image": {
                        "imageName": "if.png",
                        "imageUrl": "https://assets.example/if.png",
                        "operation": "QueryOperation.QUERY"
                    }
                }
                """;
    }

    /**
     * Property definitions as JSON: a mandatory "condition" code field, with "input" set to null,
     * whereas the base RFLFunction definition makes input a mandatory list.
     */
    public static String getPropsUIConfig() {
        return """
        {
            "condition": {
                "displayName": "Condition",
                "type": "string",
                "component": "code",
                "isMandatory": true,
                "defaultValue": "$.output",
                "isBaseProp": true,
                "placeholder": "$.output or $.input or $.dmlRequest...",
                "order": 1
            },
            "input": null
        }
        """;
    }

}
