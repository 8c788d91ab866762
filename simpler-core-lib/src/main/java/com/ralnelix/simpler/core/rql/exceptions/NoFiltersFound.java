/*
 * Thrown by the Oracle query builder when filters is null or empty.
 */
package com.ralnelix.simpler.core.rql.exceptions;

public class NoFiltersFound extends Exception {
    public NoFiltersFound() {
        super("Specify at least one filter configuration");
    }
}
