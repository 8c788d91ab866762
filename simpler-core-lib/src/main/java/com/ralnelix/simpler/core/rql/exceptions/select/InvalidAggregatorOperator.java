/*
 * Checked error for an unknown aggregate operator; the message lists the getKey value of every
 * AggregateOperatorBuilder.RQLAggregateOperations constant, in declaration order, so new constants
 * appear in it automatically.
 */
package com.ralnelix.simpler.core.rql.exceptions.select;

import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;

import java.util.Arrays;
import java.util.stream.Collectors;

public class InvalidAggregatorOperator extends Exception {
    public InvalidAggregatorOperator(String operator) {
        super("Invalid aggregator operator found, such as \"" + operator + "\", only [" +
                Arrays.stream(AggregateOperatorBuilder.RQLAggregateOperations.values()).map(AggregateOperatorBuilder.RQLAggregateOperations::getKey).collect(Collectors.joining(", "))
                + "] are allowed");
    }
}
