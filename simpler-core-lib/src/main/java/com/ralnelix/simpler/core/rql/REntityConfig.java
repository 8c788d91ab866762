/*
 * Maps an entity's JSON settings onto private fields. Jackson fills the fields directly and
 * ignores getters, and keys with no matching field are skipped rather than failing.
 */
package com.ralnelix.simpler.core.rql;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * An entity's rql.json: entity, isApi, columns, referenceEntitiesOf, uniqueColumnsOf, queryScript, saveScript, apiScript.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class REntityConfig {

    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String entity;
    /**
     * Because field detection is used, the JSON key stays "isApi"; the isAPI method plays no part
     * in reading.
     */
    private boolean isApi;
    private Map<String, Object> columns;
    private Map<String, Object> referenceEntitiesOf;
    private Map<String, Object> uniqueColumnsOf;
    private List<Map<String, Object>> queryScript;
    private List<Map<String, Object>> saveScript;
    private List<Map<String, Object>> apiScript;

    /**
     * Malformed JSON throws, and absent keys leave their fields null, or false for isApi.
     */
    public static REntityConfig from(String json) throws Exception {
        return objectMapper.readValue(json, REntityConfig.class);
    }

    public boolean isAPI() {
        return isApi;
    }

    /**
     * The getters hand out the parsed collections themselves, so a caller's change alters this
     * config.
     */
    public Map<String, Object> getColumns() {
        return columns;
    }

    public List<Map<String, Object>> getQueryScript() {
        return queryScript;
    }

    public List<Map<String, Object>> getSaveScript() {
        return saveScript;
    }

    public List<Map<String, Object>> getApiScript() {
        return apiScript;
    }
}
