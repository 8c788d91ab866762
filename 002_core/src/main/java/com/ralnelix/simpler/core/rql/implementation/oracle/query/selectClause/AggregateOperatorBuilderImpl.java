package com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.AggregateOperatorBuilder;

public class AggregateOperatorBuilderImpl extends AggregateOperatorBuilder {
    @Override
    protected String count(String entityAlias, String joinColumn, String columnName) {
        return "COUNT(" + entityAlias + "."
                + RQLUtils.camelCaseToSnakeCase(joinColumn) + ") AS " + RQLUtils.camelCaseToSnakeCase(columnName);
    }

    @Override
    protected String sum(String entityAlias, String joinColumn, String columnName) {
        return "SUM(" + entityAlias + "."
                + RQLUtils.camelCaseToSnakeCase(joinColumn) + ") AS " + RQLUtils.camelCaseToSnakeCase(columnName);
    }

    @Override
    protected String avg(String entityAlias, String joinColumn, String columnName) {
        return "AVG(" + entityAlias + "."
                + RQLUtils.camelCaseToSnakeCase(joinColumn) + ") AS " + RQLUtils.camelCaseToSnakeCase(columnName);
    }

    @Override
    protected String min(String entityAlias, String joinColumn, String columnName) {
        return "MIN(" + entityAlias + "."
                + RQLUtils.camelCaseToSnakeCase(joinColumn) + ") AS " + RQLUtils.camelCaseToSnakeCase(columnName);
    }

    @Override
    protected String max(String entityAlias, String joinColumn, String columnName) {
        return "MAX(" + entityAlias + "."
                + RQLUtils.camelCaseToSnakeCase(joinColumn) + ") AS " + RQLUtils.camelCaseToSnakeCase(columnName);
    }
}
