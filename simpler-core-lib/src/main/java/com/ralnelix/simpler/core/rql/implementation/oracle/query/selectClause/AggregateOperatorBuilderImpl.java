/*
 * Supplies the SQL text for the five aggregate operations this builder overrides: COUNT, SUM, AVG,
 * MIN and MAX. Each override passes its function name to aggregate, so all five share one shape:
 * the function applied to a joined entity's column, with the result aliased by the requested
 * column name.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;

public class AggregateOperatorBuilderImpl extends AggregateOperatorBuilder {
    @Override
    protected String count(String entityAlias, String joinColumn, String columnName) {
        return aggregate("COUNT", entityAlias, joinColumn, columnName);
    }

    /**
     * With alias B, join column c and column name n, sum gives SUM(B.c') AS n', where c' and n'
     * are the camelCaseToSnakeCase results of c and n.
     */
    private String aggregate(String function, String entityAlias, String joinColumn, String columnName) {
        return function + "(" + entityAlias + "."
                + RQLUtils.camelCaseToSnakeCase(joinColumn) + ") AS " + RQLUtils.camelCaseToSnakeCase(columnName);
    }

    @Override
    protected String sum(String entityAlias, String joinColumn, String columnName) {
        return aggregate("SUM", entityAlias, joinColumn, columnName);
    }

    @Override
    protected String avg(String entityAlias, String joinColumn, String columnName) {
        return aggregate("AVG", entityAlias, joinColumn, columnName);
    }

    @Override
    protected String min(String entityAlias, String joinColumn, String columnName) {
        return aggregate("MIN", entityAlias, joinColumn, columnName);
    }

    @Override
    protected String max(String entityAlias, String joinColumn, String columnName) {
        return aggregate("MAX", entityAlias, joinColumn, columnName);
    }
}
