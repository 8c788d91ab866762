/*
 * Renders single filter conditions as Oracle WHERE fragments that use numbered bind placeholders.
 * Each method appends its values to the shared params list and then refers to them by 1-based
 * position, so placeholder :n always matches params.get(n-1). Column names are qualified with the
 * entity alias after camelCase-to-snake_case conversion through RQLUtils. Comparisons bind one
 * value, null checks bind none, LIKE variants wrap one value in wildcards, and IN, NOT IN and
 * BETWEEN bind several.
 */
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
        return compare(entityAlias, columnName, paramsValue, params, " = ");
    }

    /**
     * The value is added before the placeholder is written, so params.size() is its own 1-based
     * index. For example, with two params already bound and alias "E", an equals gives
     * "E.<snake_case column> = :3".
     */
    private String compare(String entityAlias, String columnName, Object paramsValue, List<Object> params, String operator) {
        params.add(paramsValue);
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + operator + ":" + params.size();
    }

    @Override
    protected String notEquals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return compare(entityAlias, columnName, paramsValue, params, " <> ");
    }

    @Override
    protected String lessThan(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return compare(entityAlias, columnName, paramsValue, params, " < ");
    }

    @Override
    protected String lessThanOrEquals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return compare(entityAlias, columnName, paramsValue, params, " <= ");
    }

    @Override
    protected String greaterThan(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return compare(entityAlias, columnName, paramsValue, params, " > ");
    }

    @Override
    protected String greaterThanOrEquals(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return compare(entityAlias, columnName, paramsValue, params, " >= ");
    }

    /**
     * Binds nothing and ignores paramsValue, so params and the numbering of later placeholders are
     * left unchanged.
     */
    @Override
    protected String isNull(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + " IS NULL";
    }

    @Override
    protected String isNotNull(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + " IS NOT NULL";
    }

    @Override
    protected String contains(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return like(entityAlias, columnName, paramsValue, params, " LIKE ");
    }

    /**
     * A String value is lower-cased and the column is wrapped in LOWER, so the match ignores case;
     * any other value is bound unchanged. The wildcards are concatenated in SQL around the bind.
     * For example, "Ab" as the first param gives "LOWER(E.col) LIKE '%'||:1||'%'" with "ab" bound.
     */
    private String like(String entityAlias, String columnName, Object paramsValue, List<Object> params, String operator) {
        String qualifiedColumnName = entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName);

        if (paramsValue instanceof String) {
            params.add(((String) paramsValue).toLowerCase());
            qualifiedColumnName = "LOWER(" + qualifiedColumnName + ")";
        } else {
            params.add(paramsValue);
        }
        return qualifiedColumnName + operator + "'%'||:" + params.size() + "||'%'";
    }

    @Override
    protected String notContains(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return like(entityAlias, columnName, paramsValue, params, " NOT LIKE ");
    }

    @Override
    protected String anyOf(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        return in(entityAlias, columnName, paramsValue, params, "in");
    }

    /**
     * A List is copied element by element. A String is split on "," without trimming, so "a, b"
     * yields "a" and " b". Any other type, including null, yields an empty list.
     */
    private List<Object> toParamList(Object paramsValue) {
        List<Object> innerParams = new ArrayList<>();
        if (paramsValue instanceof List) {
            innerParams.addAll((Collection<?>) paramsValue);
        }

        if (paramsValue instanceof String) {
            innerParams.addAll(Arrays.stream(((String) paramsValue).split(",")).toList());
        }
        return innerParams;
    }

    /**
     * All values are appended first, so startIndex is the number of params that existed before
     * this call. With 2 params already bound and values [x, y, z], the fragment is "E.col in (:3,
     * :4, :5)".
     */
    private String in(String entityAlias, String columnName, Object paramsValue, List<Object> params, String operator) {
        List<Object> innerParams = toParamList(paramsValue);
        params.addAll(innerParams);
        StringBuilder whereOP = new StringBuilder(entityAlias).append(".")
                .append(RQLUtils.camelCaseToSnakeCase(columnName)).append(" ")
                .append(operator)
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
        return in(entityAlias, columnName, paramsValue, params, "NOT IN");
    }

    /**
     * Uses the first two entries of the list or comma-separated string as the lower and upper
     * bounds, and ignores any further entries. With fewer than two entries, get throws
     * IndexOutOfBoundsException. With one param already bound, "1,5" gives "E.col BETWEEN :2 AND
     * :3" and binds the strings "1" and "5".
     */
    @Override
    protected String between(String entityAlias, String columnName, Object paramsValue, List<Object> params) {
        List<Object> innerParams = toParamList(paramsValue);
        params.add(innerParams.get(0));
        params.add(innerParams.get(1));
        return entityAlias + "." + RQLUtils.camelCaseToSnakeCase(columnName) + " BETWEEN :" + (params.size() - 1) + " AND :" + params.size();
    }
}
