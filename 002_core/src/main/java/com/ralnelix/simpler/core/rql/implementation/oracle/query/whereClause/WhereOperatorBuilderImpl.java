package com.ralnelix.simpler.core.rql.implementation.oracle.query.whereClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereOperatorBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WhereOperatorBuilderImpl extends WhereOperatorBuilder {
    @Override
    protected String equals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        params.add(paramsValue);
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + " = :" + params.size();
    }

    @Override
    protected String notEquals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        params.add(paramsValue);
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + " <> :" + params.size();
    }

    @Override
    protected String lessThan(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String lessThanOrEquals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String greaterThan(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String greaterThanOrEquals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String isNull(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + " IS NULL";
    }

    @Override
    protected String isNotNull(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String contains(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        String qualifiedColumnName = entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName);

        if (paramsValue instanceof String) {
            params.add(((String) paramsValue).toLowerCase());
            qualifiedColumnName = "LOWER(" + qualifiedColumnName + ")";
        } else {
            params.add(paramsValue);
        }
        return qualifiedColumnName + " LIKE '%'||:" + params.size() + "||'%'";
    }

    @Override
    protected String notContains(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String anyOf(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        List<Object> innerParams = new ArrayList<>();
        if (paramsValue instanceof List) {
            innerParams.addAll((Collection<?>) paramsValue);
        }

        if (paramsValue instanceof String) {
            innerParams.addAll(Arrays.stream(((String) paramsValue).split(",")).toList());
        }

        params.addAll(innerParams);
        StringBuilder whereOP = new StringBuilder(entityAlias).append(".")
                .append(RQLUtils.camelCaseToSnakeCase(columnName)).append(" ")
                .append("in")
                .append(" ")
                .append("(");
        int startIndex = params.size() - innerParams.size();
        List<String> whereOPStrings = new ArrayList<>();
        for (int i = 0; i < innerParams.size(); i++) {
            whereOPStrings.add(":" + (startIndex + i + 1));
        }
        whereOP.append(String.join(", ", whereOPStrings));
        whereOP.append(")");

        return whereOP.toString();
    }

    @Override
    protected String noneOf(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }

    @Override
    protected String between(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return null;
    }
}
