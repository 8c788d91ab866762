/*
 * Checked error for an unknown filter operator; the message lists the getKey value of every
 * WhereOperatorBuilder.RQLWhereOperators constant, in declaration order, so it follows that enum
 * without edits here.
 */
package com.ralnelix.simpler.core.rql.exceptions.filter;

import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereOperatorBuilder;

import java.util.Arrays;
import java.util.stream.Collectors;

public class InvalidFilterOperator extends Exception {
    public InvalidFilterOperator(String operator) {
        super("Invalid filter operator found, such as \"" + operator + "\", only [" +
                Arrays.stream(WhereOperatorBuilder.RQLWhereOperators.values()).map(WhereOperatorBuilder.RQLWhereOperators::getKey).collect(Collectors.joining(", "))
                + "] are allowed");
    }
}
