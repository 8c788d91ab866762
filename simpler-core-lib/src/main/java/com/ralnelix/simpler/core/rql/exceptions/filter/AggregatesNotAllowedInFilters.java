/*
 * Checked error naming an aggregate column that was used inside filters.
 */
package com.ralnelix.simpler.core.rql.exceptions.filter;

public class AggregatesNotAllowedInFilters extends Exception {
    public AggregatesNotAllowedInFilters(String columnName) {
        super("Aggregate columns are not allowed inside filters such as " + columnName);
    }
}
