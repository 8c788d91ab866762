package com.ralnelix.simpler.core.rfl.types;

import java.util.Map;

/**
 * A user's class run by RCode.Java, found at com.ralnelix.simpler.server.rcode.java.&lt;entity&gt;.&lt;script&gt;.&lt;Class&gt;
 */
public interface RCode {
    /**
     * Receives the script's input map; whatever it returns is the script's result.
     */
    Object execute(Map<String, Object> input);
}
