/*
 * Turns a field-to-direction map into an ORDER BY clause on the X alias, and falls back to
 * X.UPDATED_ON DESC when the map is null or empty. Every direction is checked against ASC and
 * DESC, ignoring case, before any text is appended, so one bad value rejects the whole map.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.orderByClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.spi.query.orderByClause.OrderByBuilder;

import java.util.List;
import java.util.Map;

public class OrderByBuilderImpl implements OrderByBuilder {
    @Override
    public OrderByBuilder getOrderByBuilder() {
        return new OrderByBuilderImpl();
    }

    @Override
    public String build(Map<String, String> orderByMap) {

        if (orderByMap == null || orderByMap.size() == 0) {
            return " ORDER BY X.UPDATED_ON DESC ";
        }

        StringBuilder orderBy = new StringBuilder(" ORDER BY ");

        if (!orderByMap.values().stream().allMatch(value -> List.of("ASC", "DESC").contains(value.toUpperCase()))) {
            throw new IllegalArgumentException("Only asc or desc are allowed in orderBy, but provided " + orderByMap.values());
        }


        orderByMap.forEach((key, value)-> orderBy.append("X.")
                .append(RQLUtils.camelCaseToSnakeCase(key))
                .append(" ")
                .append(value.toUpperCase())
                .append(","));

        // Each entry ends with a comma, so the last character is cut off here; {updatedOn: "asc"}
        // becomes " ORDER BY X." plus the camelCaseToSnakeCase form of updatedOn plus " ASC".
        return orderBy.substring(0, orderBy.length() - 1);

    }
}
