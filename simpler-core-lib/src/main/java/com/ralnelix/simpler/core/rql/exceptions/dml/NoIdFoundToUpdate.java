/*
 * Checked error for an update row that has no id column.
 */
package com.ralnelix.simpler.core.rql.exceptions.dml;

public class NoIdFoundToUpdate extends Exception {
    public NoIdFoundToUpdate() {
        super("Id column mandatory to update a row");
    }
}
