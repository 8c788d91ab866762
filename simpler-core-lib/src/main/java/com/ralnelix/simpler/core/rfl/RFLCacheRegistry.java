/*
 * Keeps one RFLManger per hook name and action, built from RFL JSON when cached and looked up when
 * executed. Each of the three actions has its own map, so the same hook name can hold different
 * flows for query, save and api.
 */
package com.ralnelix.simpler.core.rfl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RFLCacheRegistry {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static RFLCacheRegistry instance;

    public enum ACTIONS {
        QUERY("query"),
        SAVE("save"),
        API("api");

        private final String type;

        ACTIONS(String type) {
            this.type = type;
        }

        public static List<String> toList() {
            return List.of(QUERY.type, SAVE.type, API.type);
        }

    }

    private final Map<String, RFLManger> queryHooks = new HashMap<>();
    private final Map<String, RFLManger> saveHooks = new HashMap<>();

    private final Map<String, RFLManger> apiHooks = new HashMap<>();

    private RFLCacheRegistry() {
    }

    public static RFLCacheRegistry getInstance() {
        if (instance == null) {
            instance = new RFLCacheRegistry();
        }
        return instance;
    }

    /**
     * Unknown actions are rejected before parsing, and the manager is stored only after register
     * returns, so if register throws any earlier entry for the hook stays. Caching an existing
     * hook name replaces it.
     */
    public void cache(String hookName, String action, String rflJson) {
        if (!ACTIONS.toList().contains(action)) {
            throw new RuntimeException("Invalid RFL action, valid actions are " + ACTIONS.toList());
        }
        RFLManger rflManger = new RFLManger();
        rflManger.register(rflJson, hookName);

        if (action.equals(ACTIONS.QUERY.type)) {
            queryHooks.put(hookName, rflManger);
        }
        if (action.equals(ACTIONS.SAVE.type)) {
            saveHooks.put(hookName, rflManger);
        }
        if (action.equals(ACTIONS.API.type)) {
            apiHooks.put(hookName, rflManger);
        }
    }

    public RFLManger get(String hookName, String action) {
        RFLManger rflManger = null;
        if (action.equals(ACTIONS.QUERY.type)) {
            rflManger = queryHooks.get(hookName);
        } else if (action.equals(ACTIONS.SAVE.type)) {
            rflManger = saveHooks.get(hookName);
        } else if (action.equals(ACTIONS.API.type)) {
            rflManger = apiHooks.get(hookName);
        }
        // An unknown action and an uncached hook both end here with the same error.
        if (rflManger == null) {
            throw new RuntimeException("No such RFL found " + hookName + "/" + action);
        }
        return rflManger;
    }

}
