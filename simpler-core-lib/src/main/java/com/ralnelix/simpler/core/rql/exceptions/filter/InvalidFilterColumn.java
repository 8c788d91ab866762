/*
 * Checked error for an unknown filter column; the message lists, comma-joined, each key of columns
 * whose value RQLUtils.typeOfAggregateColumn does not report as aggregate.
 */
package com.ralnelix.simpler.core.rql.exceptions.filter;

import com.ralnelix.simpler.core.rql.RQLUtils;

import java.util.Map;
import java.util.stream.Collectors;

public class InvalidFilterColumn extends Exception {
    public InvalidFilterColumn(String columnName, Map<String, Object> columns) {
        super("Invalid column found in filters, such as \"" + columnName + "\", only [" + columns.keySet().stream().filter(key -> !RQLUtils.typeOfAggregateColumn(columns.get(key))).collect(Collectors.joining(", ")) + "] are allowed");
    }
}
