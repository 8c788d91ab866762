/*
 * Renders aggregate select items for columns whose config nests a join under an aggregate operator
 * key, in the form {operator: {joinColumn: entity, filters: {...}}}. For each such column it finds
 * the join column and registers the joined entity in the shared joinedEntities map, along with its
 * filters and a oneToMany marker. It then asks a fresh AggregateOperatorBuilderImpl for the
 * aggregate expression. Returns null when no column qualifies.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.OneToManyJoinColumnsStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OneToManyJoinColumnsStatementBuilderImpl implements OneToManyJoinColumnsStatementBuilder {
    public AggregateOperatorBuilder getAggregateOperatorBuilder() {
        return new AggregateOperatorBuilderImpl();
    }

    /**
     * Builds the specified joined column statement
     *
     * @param columns        columns to build string from
     * @param joinedEntities joined entities that are used to resolve the alias of the entity
     * @return the statement as string
     * @throws InvalidAggregatorOperator if the aggregate operator builder rejects the operator
     */
    @Override
    public String build(Map<String, Object> columns, Map<String, Map<String, Object>> joinedEntities) throws InvalidAggregatorOperator {
        List<String> oneToManyJoinColumnStatements = new ArrayList<>();

        for (String column : columns.keySet()) {

            Object rawJoinConfig = columns.get(column);

            if (!(rawJoinConfig instanceof Map) || RQLUtils.isListOfColumn(rawJoinConfig)) {
                continue;
            }

            Map<String, Object> joinConfig = RQLUtils.toMap(rawJoinConfig);

            // Configs with no operator key, or whose value under that key is not a map, are
            // skipped here and left to the other builders.
            String aggregateOperator = RQLUtils.getAnyOfFirstMatch(joinConfig, AggregateOperatorBuilder.RQLAggregateOperations.toList());

            if (aggregateOperator == null || !(joinConfig.get(aggregateOperator) instanceof Map)) {
                continue;
            }

            // If the nested map holds nothing but filters, the join column lookup below throws
            // NoSuchElementException; the value stored under the join column must be a String
            // entity name.
            Map<String, Object> columnConfig = RQLUtils.toMap(joinConfig.get(aggregateOperator));
            // the join column is the entry beside filters, wherever filters stands
            String joinColumn = columnConfig.keySet().stream().filter(key -> !"filters".equals(key)).findFirst().orElseThrow();
            String joinEntity = (String) columnConfig.get(joinColumn);
            String joinEntityAlias;

            if (!joinedEntities.containsKey(joinEntity)) {
                // The first time an entity is seen, it gets the next alias by join count and this
                // column's filters are recorded. When the entity is already joined, its alias is
                // reused and these filters are not stored, so the filters from the first
                // registration stand.
                joinEntityAlias = RQLUtils.SIMPLE_ALIAS_MAP[joinedEntities.size()];
                joinedEntities.put(joinEntity, Map.of("as", joinEntityAlias,
                        "mapTo", "oneToMany", "filters", RQLUtils.toMap(columnConfig.get("filters"))));
            } else {
                joinEntityAlias = (String) joinedEntities.get(joinEntity).get("as");
            }

            // Example: operator key op, join column amount and column total on the first new
            // entity give the builder SIMPLE_ALIAS_MAP[0], amount, total and op.
            AggregateOperatorBuilder aggregateOperatorBuilder = getAggregateOperatorBuilder();

            oneToManyJoinColumnStatements.add(
                    aggregateOperatorBuilder
                            .build(joinEntityAlias,
                                    joinColumn, column, aggregateOperator)
            );
        }
        if (oneToManyJoinColumnStatements.isEmpty()) {
            return null;
        }
        return String.join(", ", oneToManyJoinColumnStatements);
    }
}
