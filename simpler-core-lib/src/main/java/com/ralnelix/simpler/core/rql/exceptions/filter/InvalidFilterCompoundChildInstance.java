/*
 * Checked error for a non-object child of an AND/OR filter; the message calls getClass on the
 * child, so a null child raises NullPointerException.
 */
package com.ralnelix.simpler.core.rql.exceptions.filter;

public class InvalidFilterCompoundChildInstance extends Exception {
    public InvalidFilterCompoundChildInstance(Object childInstance) {
        super("Only JSON objects are allowed inside AND/OR compound filter operators but found " + childInstance.getClass().getSimpleName() + " " + childInstance);
    }
}
