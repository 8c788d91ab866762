/*
 * Renders select items for columns that read a field through a many-to-one join, and registers
 * each joined entity with an alias in the shared joinedEntities map. A qualifying config is a
 * non-empty map with no aggregate key and no "as" key, whose first entry maps a join column to an
 * entity name. Other configs are left to the X-column and one-to-many builders. Returns null when
 * no column qualifies, so the caller can leave this part out.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.ManyToOneJoinColumnsStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManyToOneJoinColumnsStatementBuilderImpl implements ManyToOneJoinColumnsStatementBuilder {
    /**
     * Builds the statement for the many to one join columns
     *
     * @param columns        columns to build the statement from
     * @param joinedEntities joined entities
     * @return the statement as string
     */
    @Override
    public String build(Map<String, Object> columns, Map<String, Map<String, Object>> joinedEntities) {
        List<String> manyToOneColumnStatements = new ArrayList<>();

        for (String column : columns.keySet()) {

            Object rawJoinConfig = columns.get(column);

            if (!(rawJoinConfig instanceof Map) || RQLUtils.isListOfColumn(rawJoinConfig)) {
                continue;
            }

            Map<String, Object> columnConfig = RQLUtils.toMap(rawJoinConfig);

            if (RQLUtils.isMapKeyContainsAnyOf(columnConfig, AggregateOperatorBuilder.RQLAggregateOperations.toList())) {
                continue;
            }

            // Empty configs and "as" renames are plain X columns, which
            // XColumnsStatementBuilderImpl renders.
            if (columnConfig.isEmpty() || columnConfig.containsKey("as")) {
                continue;
            }

            // Only the first entry is read and any further entries are ignored; an entity name
            // that is not a String fails the cast with ClassCastException.
            String joinColumn = (String) columnConfig.keySet().toArray()[0];
            String joinEntity = (String) columnConfig.values().toArray()[0];
            String joinEntityAlias;

            if (!joinedEntities.containsKey(joinEntity)) {
                // A new entity takes the alias whose index equals the number of entities already
                // joined, so aliases follow registration order across builders. joinedEntities
                // must therefore be mutable, and later columns that name the same entity reuse
                // this alias.
                joinEntityAlias = RQLUtils.SIMPLE_ALIAS_MAP[joinedEntities.size()];
                joinedEntities.put(joinEntity, Map.of("as", joinEntityAlias, "mapTo", "manyToOne"));
            } else {
                joinEntityAlias = (String) joinedEntities.get(joinEntity).get("as");
            }

            String joinColumnStatement = joinEntityAlias
                    + "." + RQLUtils.camelCaseToSnakeCase(joinColumn)
                    + " AS " + RQLUtils.camelCaseToSnakeCase(column);

            manyToOneColumnStatements.add(joinColumnStatement);
        }

        if (manyToOneColumnStatements.isEmpty()) {
            return null;
        }
        return String.join(", ", manyToOneColumnStatements);
    }
}
