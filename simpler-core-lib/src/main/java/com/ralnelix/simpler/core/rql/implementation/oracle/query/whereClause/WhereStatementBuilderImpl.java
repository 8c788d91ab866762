/*
 * Turns a filter map into an Oracle WHERE clause, checking each top-level key against the query's
 * columns and rendering conditions through WhereOperatorBuilderImpl. build walks the filter's
 * keys, rejects unknown and aggregate columns, resolves each column's entity alias and real name,
 * and joins the resulting fragments with AND. buildWhereOperator renders one condition in one of
 * three ways: a list under a compound key recurses into its children, a "mapTo" value becomes an
 * IN subquery on another entity, and any other value goes to the operator builder, defaulting to
 * equals. Every bound value goes into the one params list passed down, so placeholder numbers stay
 * consistent across the whole clause.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.whereClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.exceptions.filter.AggregatesNotAllowedInFilters;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterColumn;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundChildInstance;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundOperator;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterOperator;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereOperatorBuilder;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereStatementBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WhereStatementBuilderImpl implements WhereStatementBuilder {
    // the query's columns and joins: a compound's conditions are checked and named as the top level's are
    private Map<String, Object> columns;
    private Map<String, Map<String, Object>> joinedEntities;

    @Override
    public WhereOperatorBuilder getOperatorBuilder() {
        return new WhereOperatorBuilderImpl();
    }

    @Override
    public String build(Map<String, Object> columns, Map<String, Object> filter, Map<String, Map<String, Object>> joinedEntities, List<Object> params)
            throws InvalidFilterOperator, InvalidFilterColumn, InvalidFilterCompoundChildInstance, InvalidFilterCompoundOperator, AggregatesNotAllowedInFilters {
        this.columns = columns;
        this.joinedEntities = joinedEntities;
        StringBuilder result = new StringBuilder("WHERE ");
        int count = 0;
        // Conditions and their bound params follow the iteration order of filter.keySet(). An
        // empty filter returns just "WHERE ".
        for (String columnName : filter.keySet()) {
            Object filterConfig = filter.get(columnName);
            Object columnConfig = columns.get(columnName);
            String trueColumnName = columnName;
            // Keys listed in COMPOUND_OPERATORS name a logical joiner rather than a column, so
            // they skip the column lookup check.
            if (!COMPOUND_OPERATORS.contains(columnName) && columnConfig == null) {
                throw new InvalidFilterColumn(columnName, columns);
            }

            if (RQLUtils.typeOfAggregateColumn(columnConfig)) {
                throw new AggregatesNotAllowedInFilters(columnName);
            }

            String entityAlias = RQLUtils.getColumnEntityAlias(columnConfig, joinedEntities);

            // A compound key is kept unchanged as trueColumnName, so buildWhereOperator can
            // recognise it and write it between its children.
            if (!COMPOUND_OPERATORS.contains(columnName)) {
                trueColumnName = RQLUtils.getTrueColumnName(columnName, columnConfig);
            }

            if (count > 0) {
                result.append(" ").append("AND").append(" ");
            }

            result.append(buildWhereOperator(entityAlias, Collections.singletonMap(trueColumnName, filterConfig), params));
            count++;
        }

        return result.toString();
    }

    /**
     * Returns an empty string for a null or empty map.
     */
    public String buildWhereOperator(String entityAlias, Map<String, Object> filter, List<Object> params)
            throws InvalidFilterOperator, InvalidFilterCompoundChildInstance, InvalidFilterCompoundOperator, InvalidFilterColumn, AggregatesNotAllowedInFilters {
        StringBuilder result = new StringBuilder();

        if (filter == null || filter.size() == 0) {
            return result.toString();
        }

        // several conditions in one map must all hold
        if (filter.size() > 1) {
            List<String> conditions = new ArrayList<>();
            for (Map.Entry<String, Object> condition : filter.entrySet()) {
                conditions.add(buildWhereOperator(entityAlias, Collections.singletonMap(condition.getKey(), condition.getValue()), params));
            }
            return "(" + String.join(" AND ", conditions) + ")";
        }

        // From here on, the map has exactly one entry.
        String columnName = (String) filter.keySet().toArray()[0];
        Object filterConfig = filter.get(columnName);
        WhereOperatorBuilder whereOperatorBuilder = getOperatorBuilder();

        // A list value is accepted only under a compound key. That key is written verbatim between
        // the children, so children c1, c2, c3 under key K give "((c1) K (c2) K (c3))" when
        // columns is set.
        if (filterConfig instanceof List) {
            if (!COMPOUND_OPERATORS.contains(columnName)) {
                throw new InvalidFilterCompoundOperator(columnName);
            }

            List<Object> compoundFilters = (List<Object>) filterConfig;
            StringBuilder innerResult = new StringBuilder("(");
            for (int i = 0; i < compoundFilters.size(); i++) {
                if (!(compoundFilters.get(i) instanceof Map)) {
                    throw new InvalidFilterCompoundChildInstance(compoundFilters.get(i));
                }

                Map<String, Object> innerFilter = RQLUtils.toMap(compoundFilters.get(i));
                // Once build has set columns, each child goes through build, so its keys are
                // checked and aliased like top-level keys. The "WHERE " prefix is then cut off and
                // the rest is parenthesised. With columns null, as on the fresh instance used for
                // mapTo filters, children are rendered directly with the caller's alias.
                String subResult = columns == null ? buildWhereOperator(entityAlias, innerFilter, params)
                        : "(" + build(columns, innerFilter, joinedEntities, params).substring("WHERE ".length()) + ")";
                innerResult.append(subResult);

                if (i < compoundFilters.size() - 1) {
                    innerResult.append(" ").append(columnName).append(" ");
                }
            }
            innerResult.append(")");
            result.append(innerResult);
        } else {
            // A plain value means equality. A map value supplies the operator as its first key and
            // the operand as that key's value.
            String operator = WhereOperatorBuilder.RQLWhereOperators.EQUALS.getKey();
            Object value = filterConfig;
            boolean isMapToFilter = false;

            if (filterConfig instanceof Map) {
                Map<String, Object> mapFilterConfig = RQLUtils.toMap(filterConfig);
                // Only the first key of the map is read, and any other keys are ignored.
                operator = (String) mapFilterConfig.keySet().toArray()[0];

                // Produces " alias.col IN (SELECT target_col FROM table X)", with an optional
                // WHERE on X inside the parentheses.
                if ("mapTo".equals(operator)) {
                    isMapToFilter = true;
                    StringBuilder mapToSQL = new StringBuilder("SELECT ");
                    Map<String, Object> mapToConfig = RQLUtils.toMap(mapFilterConfig.get("mapTo"));
                    // The target column is the first key other than "mapTo" and "filters", and its
                    // value names the entity whose table is selected from.
                    String mapToColumn = (String) mapToConfig.keySet().stream()
                            .filter(r -> !List.of("mapTo", "filters").contains(r)).toList().get(0);
                    String mapToEntity = (String) mapToConfig.get(mapToColumn);
                    mapToSQL.append(RQLUtils.camelCaseToSnakeCase(mapToColumn));
                    mapToSQL.append(" ");
                    mapToSQL.append("FROM");
                    mapToSQL.append(" ");
                    mapToSQL.append(RQLUtils.getTableName(mapToEntity));
                    mapToSQL.append(" ");
                    mapToSQL.append("X");

                    result.append(" ");
                    result.append(entityAlias);
                    result.append(".");
                    result.append(RQLUtils.camelCaseToSnakeCase(columnName));
                    result.append(" ");
                    result.append("IN");
                    result.append(" ");
                    result.append("(");
                    result.append(mapToSQL);

                    // Filters on the mapped entity are applied to the subquery alias X
                    Map<String, Object> relationFilters = RQLUtils.toMap(mapToConfig.get("filters"));
                    if (relationFilters != null && !relationFilters.isEmpty()) {
                        // A fresh instance has no columns set, so nested filters are rendered
                        // against alias X without column checks. The shared params list keeps the
                        // numbering continuous with the outer query.
                        result.append(" ").append("WHERE").append(" ").append(new WhereStatementBuilderImpl().buildWhereOperator("X", relationFilters, params));
                    }

                    result.append(")");
                } else {
                    value = mapFilterConfig.get(operator);
                }
            }

            if (!isMapToFilter) {
                result.append(whereOperatorBuilder.build(entityAlias, RQLUtils.camelCaseToSnakeCase(columnName), operator, value, params));
            }
        }

        return result.toString();
    }
}
