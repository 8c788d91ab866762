/*
 * Holds application properties in static state for the whole process. Only the first initialize
 * call takes effect, and later calls are ignored. getApplicationProp throws until properties have
 * been given and are non-empty.
 */
package com.ralnelix.simpler.deployer;

import java.util.Map;

public class RConfig {
    private static RConfig instance = null;
    private static Map<String, String> applicationProps = null;
    private RConfig(Map<String, String> applicationProps) {
        RConfig.applicationProps = applicationProps;
    }
    public static void initialize(Map<String, String> applicationProps) {
        // A second call, even one with different properties, leaves the first map in place.
        if (instance == null) {
            instance = new RConfig(applicationProps);
        }
    }
    private static void checkIsInitialized() {
        if (instance == null) {
            throw new RuntimeException("RConfig is not yet initialized!");
        }

        if (applicationProps == null || applicationProps.size() == 0) {
            throw new RuntimeException("RConfig, application properties are not are initialized!");
        }
    }
    public static Map<String, String> getApplicationProps() {
        return applicationProps;
    }
    public static String getApplicationProp(String key) {
        checkIsInitialized();
        return applicationProps.get(key);
    }
}
