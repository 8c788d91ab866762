/*
 * Renders the select items read directly from the X alias. A column set to true, or to an empty
 * map, becomes X.c AS c, with c the snake-cased name; a map with an "as" key becomes X.c AS the
 * given name. All other configs, including aggregate and join maps, false and null, add nothing
 * here. An id column is appended when the columns map has no id key.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidColumnConfigFormat;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.XColumnsStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XColumnsStatementBuilderImpl implements XColumnsStatementBuilder {
    /**
     * Builds the x columns statement
     *
     * @param columns values to build the x columns from
     * @return the statement as string
     * @throws InvalidColumnConfigFormat if the columns value is not in the correct format
     */
    @Override
    public String build(Map<String, Object> columns) throws InvalidColumnConfigFormat {

        List<String> xColumns = new ArrayList<>();

        for (String column : columns.keySet()) {
            Object rawColumnConfig = columns.get(column);

            if (rawColumnConfig == null) {
                continue;
            }

            String dbColumn = RQLUtils.camelCaseToSnakeCase(column);

            if (RQLUtils.isListOfColumn(rawColumnConfig)) {
                continue;
            }

            // A non-empty map without "as" is a many-to-one join config; it falls through both
            // branches below and is rendered by the many-to-one builder instead.
            if (rawColumnConfig instanceof Map && !RQLUtils.isMapKeyContainsAnyOf(RQLUtils.toMap(rawColumnConfig), AggregateOperatorBuilder.RQLAggregateOperations.toList())) {
                Map<String, Object> columnConfig = RQLUtils.toMap(rawColumnConfig);
                String columnAs = "X." + RQLUtils.camelCaseToSnakeCase(column);

                if (columnConfig.containsKey("as")) {
                    columnAs += (" AS " + RQLUtils.camelCaseToSnakeCase((String) columnConfig.get("as")));
                    xColumns.add(columnAs);
                } else if (columnConfig.isEmpty()) {
                    columnAs += (" AS " + dbColumn);
                    xColumns.add(columnAs);
                }

            } else if (rawColumnConfig instanceof Boolean && (boolean) rawColumnConfig) {
                xColumns.add("X." + dbColumn + " AS " + dbColumn);
            }
        }
        // Only the key is checked, so an id entry set to false or to a join config still
        // suppresses the default X.id AS id.
        if (!columns.containsKey("id")) {
            xColumns.add("X.id AS id");
        }

        return String.join(", ", xColumns);
    }
}
