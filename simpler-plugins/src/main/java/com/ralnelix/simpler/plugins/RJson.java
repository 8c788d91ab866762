package com.ralnelix.simpler.plugins;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class RJson {

    /**
     * One shared mapper: once configured, ObjectMapper can be used from several threads for
     * reading.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static Map<String, Object> convertToMap(String json) {
        try {
            // The top level must be a JSON object; an array or a scalar is reported as invalid
            // json. Nested objects come back as maps and arrays as lists.
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Invalid json, " + e.getMessage());
        }
    }
}
