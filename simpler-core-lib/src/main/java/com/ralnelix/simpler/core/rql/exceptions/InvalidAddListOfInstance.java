/*
 * Checked error for a non-object addListOf entry; asRuntime wraps it, as cause, in an unchecked
 * RuntimeException.
 */
package com.ralnelix.simpler.core.rql.exceptions;

public class InvalidAddListOfInstance extends Exception {
    public InvalidAddListOfInstance() {
        super("Only JSON Object configuration is accepted in addListOf entries");
    }

    public RuntimeException asRuntime() {
        return new RuntimeException(this);
    }
}
