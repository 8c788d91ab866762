/*
 * Indexes the parsed definition of one RFL flow: the position of each named step in its main list,
 * and the user functions declared under functions. register must run before the lookups, which
 * read only those two maps. User function names may not match the simple class names of the
 * built-in functions in RESERVED_FUNCTIONS.
 */
package com.ralnelix.simpler.core.rfl;

import com.ralnelix.simpler.core.rfl.functions.If;
import com.ralnelix.simpler.core.rfl.functions.RCode.Java;
import com.ralnelix.simpler.core.rfl.functions.RDb.Delete;
import com.ralnelix.simpler.core.rfl.functions.RDb.Insert;
import com.ralnelix.simpler.core.rfl.functions.RDb.Query;
import com.ralnelix.simpler.core.rfl.functions.RDb.Save;
import com.ralnelix.simpler.core.rfl.functions.RDb.Update;
import com.ralnelix.simpler.core.rfl.functions.REnd;
import com.ralnelix.simpler.core.rfl.functions.RError;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionsRegistry {
    /**
     * Compared by simple class name, so a user function called If, Save or REnd is rejected.
     */
    public final static List<Class<?>> RESERVED_FUNCTIONS = List.of(
            //Control Flow
            If.class,
            //Data Handling
            Query.class, Insert.class, Update.class, Delete.class, Save.class,
            //Code Execution
            Java.class,
            //End
            REnd.class, RError.class);
    private final Map<String, Object> functions = new HashMap<>();
    /**
     * Maps a main step's name to its position in the main list, e.g. a step named "load" at
     * position 2 maps to 2.
     */
    private final Map<String, Integer> mainFunctionIndexes = new HashMap<>();

    public void register(Map<String, Object> rootRFL) {
        // Without a main list nothing is recorded, not even the functions section.
        if (!rootRFL.containsKey("main") || !RQLUtils.isList(rootRFL.get("main"))) {
            return;
        }
        final List<Object> mainFunctions = RQLUtils.toList(rootRFL.get("main"));
        for (int i = 0; i < mainFunctions.size(); i++) {
            // an entry is a function, or a user function's name
            if (mainFunctions.get(i) instanceof Map<?, ?> mainFunction && mainFunction.get("name") != null) {
                // A repeated name keeps the later position.
                mainFunctionIndexes.put(mainFunction.get("name").toString(), i);
            }
        }
        if (!rootRFL.containsKey("functions")) {
            return;
        }
        final Map<String, Object> _functions = RQLUtils.toMap(rootRFL.get("functions"));
        List<String> reservedFunctions = RESERVED_FUNCTIONS.stream().map(Class::getSimpleName).toList();
        // All names are checked before any is added, so one reserved name leaves the registered
        // functions unchanged.
        _functions.forEach((key, value) -> {
            if (reservedFunctions.contains(key)) {
                throw RFLError.error("Reserved function names are not allowed " + key);
            }
        });
        // Names registered by an earlier call are overwritten.
        this.functions.putAll(_functions);
    }

    public Object getFunctionConfig(String functionName) {
        if (!functions.containsKey(functionName)) {
            throw new RuntimeException("No RFL function found " + functionName);
        }
        return this.functions.get(functionName);
    }

    public boolean contains(String functionName) {
        return this.functions.containsKey(functionName);
    }

    public List<String> getFunctionNames() {
        return this.functions.keySet().stream().toList();
    }

    public boolean isMainFunctionExists(String mainFuncName) {
        return this.mainFunctionIndexes.containsKey(mainFuncName);
    }

    /**
     * Unboxing throws NullPointerException for an unknown name, so check isMainFunctionExists
     * first.
     */
    public int getMainFunctionIndex(String mainFuncName) {
        return this.mainFunctionIndexes.get(mainFuncName);
    }

}
