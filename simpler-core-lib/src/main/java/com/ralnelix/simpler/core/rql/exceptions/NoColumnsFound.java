/*
 * Thrown by the Oracle query builder when columns is null or empty.
 */
package com.ralnelix.simpler.core.rql.exceptions;

public class NoColumnsFound extends Exception {
    public NoColumnsFound() {
        super("Specify at lest one column configuration");
    }
}
