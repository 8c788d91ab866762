/*
 * Renders the FROM clause: the main entity's table with the fixed alias X, then one LEFT JOIN per
 * entry of joinedEntities, in that map's iteration order. Each entry's config gives the join alias
 * ("as") and the relation kind ("mapTo"). For oneToMany it may also give extra "filters", which
 * are rendered by WhereStatementBuilderImpl.buildWhereOperator using the join alias and the shared
 * params list.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.fromClause;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.whereClause.WhereStatementBuilderImpl;
import com.ralnelix.simpler.core.rql.spi.query.fromClause.FromStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereStatementBuilder;

import java.util.List;
import java.util.Map;

public class FromStatementBuilderImpl implements FromStatementBuilder {

    /**
     * build creates WhereStatementBuilderImpl directly, so overriding this getter does not change
     * how join filters are rendered.
     */
    @Override
    public WhereStatementBuilder getWhereStatementBuilder() {
        return new WhereStatementBuilderImpl();
    }
    @Override
    public String build(String entity, Map<String, Map<String, Object>> joinedEntities, List<Object> params) {
        StringBuilder fromBuilder = new StringBuilder("FROM");

        String prefixedTable = RQLUtils.getTableName(entity);

        // The alias X is fixed; every join condition below refers to the main table as X.
        fromBuilder.append(" ").append(prefixedTable).append(" ").append("X");

        joinedEntities.forEach((jEntity, entityConfig) -> {
            // The join table name is the snake-cased entity name in upper case. The same value is
            // used as the key prefix in manyToOne joins.
            String _jEntity = RQLUtils.camelCaseToSnakeCase(jEntity).toUpperCase();
            fromBuilder.append(" ").append("LEFT JOIN").append(" ").append(_jEntity).append(" ").append(entityConfig.get("as")).append(" ").append("ON");
            // "mapTo" is required, because equals is called on the stored value.
            if (entityConfig.get("mapTo").equals("oneToMany")) {
                Map<String, Object> filters = RQLUtils.toMap(entityConfig.get("filters"));
                // The outer parenthesis is always written; the inner one is added only when
                // filters exist. Without filters this gives ON (A.<entity>_id = X.id); with
                // filters it gives ON ( (A.<entity>_id = X.id) AND (<filters>)).
                fromBuilder.append(" ").append("(");
                if(!filters.isEmpty()) fromBuilder.append(" ").append("(");

                // In oneToMany the joined table holds the key: a column named after the
                // snake-cased main entity plus _id, matched against X.id.
                fromBuilder
                        .append(entityConfig.get("as"))
                        .append(".")
                        .append(RQLUtils.camelCaseToSnakeCase(entity))
                        .append("_")
                        .append("id")
                        .append(" ")
                        .append("=")
                        .append(" ")
                        .append("X.")
                        .append("id");

                if(!filters.isEmpty()) {
                    fromBuilder.append(")");

                    fromBuilder.append(" ").append("AND").append(" ").append("(");

                    // buildWhereOperator can throw checked exceptions, and the forEach lambda
                    // cannot, so any failure reaches the caller of build as an unchecked
                    // RuntimeException.
                    try {
                        fromBuilder.append(new WhereStatementBuilderImpl().buildWhereOperator((String) entityConfig.get("as"), filters, params));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    fromBuilder.append(")");
                }

                fromBuilder.append(")");
            }

            // In manyToOne the main table holds the key, X.<JENTITY>_id, matched against the join
            // alias's id. No parentheses are added here and join filters are not used.
            if (entityConfig.get("mapTo").equals("manyToOne")) {
                fromBuilder.append(" ").append("X.").append(_jEntity).append("_").append("id").append(" ").append("=").append(" ").append(entityConfig.get("as")).append(".").append("id");
            }
        });

        return fromBuilder.toString();
    }
}
