/*
 * Checked error for an insert row that carries an id column.
 */
package com.ralnelix.simpler.core.rql.exceptions.dml;

public class IdFoundInInsert extends Exception {
    public IdFoundInInsert() {
        super("An id column found in insert row, which is not expected!");
    }
}
