/*
 * Assembles a parameterized Oracle SELECT statement from an entity name, column, filter and
 * orderBy maps, a limit and an offset. build first rejects a missing entity, columns or filters.
 * It then calls the clause builders in a fixed order, select, from, where, group by, order by and
 * limit, and concatenates their text. One joinedEntities map and one queryParams list are shared
 * across those calls. Each getter creates a new builder, so no builder state survives from one
 * statement to the next.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle;

import com.ralnelix.simpler.core.rql.exceptions.NoColumnsFound;
import com.ralnelix.simpler.core.rql.exceptions.NoEntityFound;
import com.ralnelix.simpler.core.rql.exceptions.NoFiltersFound;
import com.ralnelix.simpler.core.rql.exceptions.filter.AggregatesNotAllowedInFilters;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterColumn;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundChildInstance;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundOperator;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterOperator;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidColumnConfigFormat;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.fromClause.FromStatementBuilderImpl;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.groupByClause.GroupByStatementBuilderImpl;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.limitClause.LimitClauseBuilderImpl;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.orderByClause.OrderByBuilderImpl;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause.SelectStatementBuilderImpl;
import com.ralnelix.simpler.core.rql.implementation.oracle.query.whereClause.WhereStatementBuilderImpl;
import com.ralnelix.simpler.core.rql.spi.query.RQLQueryStatement;
import com.ralnelix.simpler.core.rql.spi.query.RQLQueryStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.fromClause.FromStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.groupByClause.GroupByStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.limitClause.LimitClauseBuilder;
import com.ralnelix.simpler.core.rql.spi.query.orderByClause.OrderByBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.SelectStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereStatementBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleQueryStatementBuilderImpl implements RQLQueryStatementBuilder {

    /**
     * Every getter returns a fresh instance and build calls each getter once, so clause builders
     * are never shared between statements.
     */
    @Override
    public SelectStatementBuilder getSelectStatementBuilder() {
        return new SelectStatementBuilderImpl();
    }

    @Override
    public FromStatementBuilder getFromStatementBuilder() {
        return  new FromStatementBuilderImpl();
    }

    @Override
    public WhereStatementBuilder getWhereStatementBuilder() {
        return new WhereStatementBuilderImpl();
    }

    @Override
    public GroupByStatementBuilder getGroupByStatementBuilder() {
        return new GroupByStatementBuilderImpl();
    }

    @Override
    public OrderByBuilder getOrderByBuilder() {
        return new OrderByBuilderImpl();
    }

    @Override
    public LimitClauseBuilder getLimitClauseBuilder() {
        return new LimitClauseBuilderImpl();
    }

    /**
     * Only the three checks below throw before any clause is built; the other declared exceptions
     * can only come from the clause builders' build calls.
     */
    @Override
    public RQLQueryStatement build(String entity,
                                   Map<String, Object> columns,
                                   Map<String, Object> filters,
                                   Map<String, String> orderBy,
                                   int limit,
                                   int offset) throws NoEntityFound, NoColumnsFound, NoFiltersFound, InvalidColumnConfigFormat, InvalidAggregatorOperator, InvalidFilterCompoundOperator, InvalidFilterCompoundChildInstance, InvalidFilterColumn, InvalidFilterOperator, AggregatesNotAllowedInFilters {
        // Empty values are rejected just like null, so the clause builders never see a blank
        // entity or an empty columns or filters map.
        if (entity == null || entity.isEmpty()) throw new NoEntityFound();
        if (columns == null || columns.isEmpty()) throw new NoColumnsFound();
        if (filters == null || filters.isEmpty()) throw new NoFiltersFound();

        // Bind values for the statement; it is handed to the from builder first and the where
        // builder second, matching the order of their text in the SQL.
        List<Object> queryParams = new ArrayList<>();
        // Keyed by join entity name; each value is a config map that the from builder reads for
        // "as", "mapTo" and "filters". It starts empty and the select builder is the only earlier
        // receiver, so any joins the from builder emits come from entries added there.
        Map<String, Map<String, Object>> joinedEntities = new HashMap<>();
        StringBuilder statementBuilder = new StringBuilder();

        // Select must run before from, because from emits one LEFT JOIN per entry that exists in
        // joinedEntities by then.
        statementBuilder.append(getSelectStatementBuilder().build(columns, joinedEntities));

        // The select, from and where fragments are separated here. Nothing is added after group
        // by, order by or limit, so spacing between those fragments must come from the fragments
        // themselves.
        statementBuilder.append(" ");

        statementBuilder.append(getFromStatementBuilder().build(entity, joinedEntities, queryParams));

        statementBuilder.append(" ");

        statementBuilder.append(getWhereStatementBuilder().build(columns, filters, joinedEntities, queryParams));

        statementBuilder.append(" ");

        // A null result means no GROUP BY. It is skipped because StringBuilder.append would
        // otherwise insert the text "null".
        String groupByStatement = getGroupByStatementBuilder().build(columns, joinedEntities);

        if(groupByStatement != null) statementBuilder.append(groupByStatement);

        String orderByStatement = getOrderByBuilder().build(orderBy);

        statementBuilder.append(orderByStatement);

        String limitClauseBuilder = getLimitClauseBuilder().build(limit, offset);

        statementBuilder.append(limitClauseBuilder);

        // The finished text is paired with the same queryParams list the from and where builders
        // received.
        return new RQLQueryStatement(statementBuilder.toString(), queryParams);
    }
}
