/*
 * Checked error from a function's validate, which RFLManger rethrows as an RFLError with the same
 * message.
 */
package com.ralnelix.simpler.core.rfl;

public class RFLValidationException extends Exception {
    public RFLValidationException(String message) {
        super(message);
    }
}
