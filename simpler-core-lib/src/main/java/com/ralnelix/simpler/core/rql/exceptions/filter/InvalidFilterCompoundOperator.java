/*
 * Checked error for an unexpected key at the compound-operator position; the message shows
 * WhereStatementBuilder.COMPOUND_OPERATORS as the allowed set.
 */
package com.ralnelix.simpler.core.rql.exceptions.filter;

import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereStatementBuilder;

public class InvalidFilterCompoundOperator extends Exception {
    public InvalidFilterCompoundOperator(String columnName) {
        super("Only " + WhereStatementBuilder.COMPOUND_OPERATORS + " are allowed at compound operator position, but found " + columnName);
    }
}
