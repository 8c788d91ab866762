/*
 * Builds an unchecked RFL error for the caller to throw.
 */
package com.ralnelix.simpler.core.rfl;

public class RFLError {
    public static RuntimeException error(String message) {
        return new RuntimeException(message);
    }
}
