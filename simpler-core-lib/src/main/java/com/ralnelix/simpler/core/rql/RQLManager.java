/*
 * Process-wide static registry of entity configs, keyed by entity name.
 */
package com.ralnelix.simpler.core.rql;

import java.util.HashMap;
import java.util.Map;

public class RQLManager {

    private static Map<String, REntityConfig> entityConfigs = new HashMap<>();

    public static void initialize(Map<String, REntityConfig> entityConfigs) {
        // The given map replaces the old one and is kept as passed, not copied.
        RQLManager.entityConfigs = entityConfigs;
    }

    public static REntityConfig getEntityConfig(String entity) {
        REntityConfig entityConfig = entityConfigs.get(entity);
        // Unlike getEntityConfigs().get, an unknown entity throws here.
        if (entityConfig == null) {
            throw new RuntimeException("No such entity is configured: " + entity);
        }
        return entityConfig;
    }

    public static Map<String, REntityConfig> getEntityConfigs() {
        return entityConfigs;
    }
}
