/*
 * Turns an RFL document's main list and named function bodies into one nested chain in which each
 * step's return field holds the next step's map. restructureList takes an entry from a stack and
 * advances a shared AtomicInteger, while reStructureMap replaces the step's return marker. RNext
 * continues in the same stack, a function name descends into that body with the current stack as
 * parent, REnd resumes the parent if it has entries left, and main.<name> jumps back into the main
 * list. Step maps are edited in place.
 */
package com.ralnelix.simpler.core.rfl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnelix.simpler.core.rfl.functions.REnd;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RTranspiler {

    /**
     * Sample document for main. Traced: test1 returns userFunction1, whose single step returns
     * userTest3Func. userTest3 says RNext, so userTest5 follows, and its main.testFunc jumps to
     * main's testFunc, which ends with REnd and no parent. userFunction2 is never reached.
     */
    public static String rfl = """
                {
                    "rootVariables": {
                        "dmlRequest": {
                            "entity": "order",
                            "insert": [
                                {
                                    "cartId": "947432f4-9e1e-47c1-ab5e-64f9814db34e"
                                }
                            ],
                            "delete": [
                                {
                                    "cartId": "947432f4-9e1e-47c1-ab5e-64f9814db34e"
                                }
                            ],
                            "update": []
                        }
                    },
                    "main": [
                        {
                           "type": "test1",
                           "input": ["test1inputs"],
                           "return": "userFunction1"
                        },
                        {
                           "name": "testFunc",
                           "type": "test2",
                           "input": ["test2inputs"],
                           "return": "REnd"
                        }
                    ],
                    "functions": {
                        "userFunction1": [
                            {
                                "type": "userFunction1",
                                "input": [],
                                "return": "userTest3Func"
                            }
                        ],
                        "userTest3Func": [
                            {
                                "type": "userTest3",
                                "input": ["userTestinputs3"],
                                "return": "RNext"
                            },
                            {
                                "type": "userTest5",
                                "input": ["userTestinput5"],
                                "return": "main.testFunc"
                            }
                        ],
                        "userFunction2": [
                            {
                                "type": "userTest21",
                                "input": ["userTest21inputs"],
                                "return": "RNext"
                            },
                            {
                                "type": "userTest22",
                                "input": ["userTest21inputs"],
                                "return": "REnd"
                            }
                        ]
                    }
                }
""";

    private final FunctionsRegistry functionsRegistry = new FunctionsRegistry();
    /**
     * Kept so a main.<name> return can jump into the main list from any depth.
     */
    private List<Object> mainStack;
    /**
     * A string entry is a user function name and must map to a list of steps; a map entry is a
     * step itself; anything else, null included, is rejected.
     */
    private Object getProperFunction(Object function){
        if(function instanceof String functionName) {
            if(!RQLUtils.isList(functionsRegistry.getFunctionConfig(functionName))) {
                throw new RuntimeException("Only list of RFL functions are allowed as user defined function," +
                        "but provided "+functionsRegistry.getFunctionConfig(functionName));
            }
            return RQLUtils.toList(functionsRegistry.getFunctionConfig(functionName));
        }
        else if(RQLUtils.isMap(function)) {
            return RQLUtils.toMap(function);
        }
        throw new RuntimeException("Only a RFL function or user function name is expected " +
                "at this position, but provided "+function);
    }

    private String getProperReturn(Object returns){
        // Anything that is not a string, such as a step map written inline as a return, is
        // rejected; main.<name> is checked against main's named entries with the five-character
        // prefix removed.
        if(returns instanceof String
                && ("REnd".equals(returns)
                || "RNext".equals(returns)
                || functionsRegistry.getFunctionNames().contains(returns)
                || ((String) returns).startsWith("main.") && functionsRegistry.isMainFunctionExists(((String) returns).substring(5)))) {
            return (String) returns;
        }
        throw new RuntimeException("Invalid return type, only REnd, RNext or a user defined function is expected," +
                "but provided "+returns);
    }

    /**
     * currIndex points at the next unused entry of currStack and is shared with callers, so
     * advancing it here also moves them on; parentStack and parentIndex, null at top level, say
     * where an REnd resumes.
     */
    public Map<String, Object> reStructureMap(Map<String, Object> config, List<Object> currStack,
                                              AtomicInteger currIndex,
                                              List<Object> parentStack, AtomicInteger parentIndex) {
        String returns = getProperReturn(config.get("return"));
        if(returns.equals("REnd")) {
            // At top level, or once the parent stack is used up, the REnd marker stays in place as
            // the end of the chain.
            if(parentIndex == null) {
                return config;
            }
            else if(parentIndex.get() < parentStack.size()) {
                // The parent is resumed with null parents of its own, so an REnd at its end stops
                // the chain there.
                config.put("return", restructureList(parentStack, parentIndex, null, null));
                return config;
            }
            return config;
        }else if(returns.equals("RNext")) {
            if(currIndex.get() < currStack.size()) {
                // getAndIncrement consumes the entry, so the counter already points past it for
                // the recursive call.
                Object function = getProperFunction(currStack.get(currIndex.getAndIncrement()));
                if(RQLUtils.isMap(function)) {
                    function = reStructureMap(RQLUtils.toMap(function), currStack, currIndex, parentStack, parentIndex);
                }
                else if (RQLUtils.isList(function)) {
                    List<Object> newMainStack= RQLUtils.toList(function);
                    // A function name reached by RNext runs its body first, then comes back to
                    // this stack at the advanced index.
                    function = restructureList(newMainStack, new AtomicInteger(0), currStack, currIndex);
                }
                config.put("return", function);
            }
            else {
                // Running off the end of the stack ends the chain with REnd's template map rather
                // than the string.
                config.put("return", REnd.getTemplate());
            }
            return config;
        }
        else if (returns.startsWith("main.")) {
            int mainIndex = functionsRegistry.getMainFunctionIndex(returns.substring(5));
            // The jump starts a fresh counter at the named entry with no parent, so it never
            // returns to where it came from; main's later entries follow from there.
            config.put("return", restructureList(mainStack, new AtomicInteger(mainIndex), null, null));
            return config;
        }
        else {
            // Any other valid return is a user function name, run with the current stack and
            // counter as its parent.
            Object function = getProperFunction(returns);
            List<Object> newMainStack= RQLUtils.toList(function);
            function = restructureList(newMainStack, new AtomicInteger(0), currStack, currIndex);
            config.put("return", function);
            return config;
        }
    }

    public Map<String, Object> restructureList(List<Object> mainStack, AtomicInteger mainStackIndex,
                                               List<Object> parentStack, AtomicInteger parentIndex){
        // An empty function body, for one, is rejected here.
        if(mainStackIndex.get() >= mainStack.size()) {
            throw new RuntimeException(
                    String.format("Main stack has %d only, but you are trying to access " +
                            " element at %d",mainStack.size(), mainStackIndex.get())
            );
        }
        // The entry is consumed before recursing, so a later RNext or REnd in this stack sees the
        // following entry.
        Object function = getProperFunction(mainStack.get(mainStackIndex.getAndIncrement()));
        if(RQLUtils.isMap(function)) {
            Map<String, Object> functionMap = RQLUtils.toMap(function);
            return reStructureMap(functionMap, mainStack, mainStackIndex, parentStack, parentIndex);
        } else {
            // a user function's name: its body runs first, then this stack carries on from the next entry
            return restructureList(RQLUtils.toList(function), new AtomicInteger(0), mainStack, mainStackIndex);
        }
    }

    /**
     * A document whose main is missing or not a list is ignored without error.
     */
    public void transpile(Map<String, Object> rootRFL) {
        if(RQLUtils.isList(rootRFL.get("main"))) {
            functionsRegistry.register(rootRFL);
            mainStack = RQLUtils.toList(rootRFL.get("main"));
            Map<String, Object> map = restructureList(mainStack, new AtomicInteger(0), null, null);
            System.out.println(map);
        }
    }

    /**
     * Parses the sample JSON into nested maps and lists with Jackson and transpiles it.
     */
    public static void main(String[] args) throws Exception {
        Map<String, Object> rootRFL = new ObjectMapper().readValue(rfl, new TypeReference<Map<String, Object>>(){});
        RTranspiler transpiler = new RTranspiler();
        transpiler.transpile(rootRFL);
    }
}
