package com.ralnelix.simpler.core.rql.implementation.oracle.query.groupByClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.spi.query.groupByClause.GroupByStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupByStatementBuilderImpl implements GroupByStatementBuilder {
    /**
     * Builds the group by statement from the columns
     *
     * @param columns        columns to build the statement from
     * @param joinedEntities joined entities used to resolve column aliases
     * @return the statement as string, or null if no aggregate column is present
     */
    @Override
    public String build(Map<String, Object> columns, Map<String, Map<String, Object>> joinedEntities) {

        // Without an aggregate column no grouping is needed, and null tells the caller to leave
        // the GROUP BY clause out.
        if (!RQLUtils.isAggregateColumnsPresent(columns)) {
            return null;
        }

        List<String> groupByStatements = new ArrayList<>();

        for (String columnName : columns.keySet()) {
            Object columnConfig = columns.get(columnName);

            // Aggregate and list columns are not grouped; every other selected column must be, or
            // the aggregate query is rejected.
            if (RQLUtils.typeOfAggregateColumn(columnConfig) || RQLUtils.isListOfColumn(columnConfig)) {
                continue;
            }

            String entityAlias = RQLUtils.getColumnEntityAlias(columnConfig, joinedEntities);

            groupByStatements.add(entityAlias.toUpperCase() + "." + RQLUtils.getTrueColumnName(columnName, columnConfig));
        }

        // Mirrors the select builder, which adds X.id AS id under the same condition, so the
        // implicit id is grouped too.
        if (!columns.containsKey("id")) {
            groupByStatements.add("X.id");
        }

        return "GROUP BY " + String.join(", ", groupByStatements);
    }
}
