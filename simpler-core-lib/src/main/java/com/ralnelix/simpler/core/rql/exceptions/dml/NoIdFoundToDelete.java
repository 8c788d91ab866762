/*
 * Checked error for a delete row that has no id column.
 */
package com.ralnelix.simpler.core.rql.exceptions.dml;

public class NoIdFoundToDelete extends Exception {
    public NoIdFoundToDelete() {
        super("Id column mandatory to delete a row");
    }
}
