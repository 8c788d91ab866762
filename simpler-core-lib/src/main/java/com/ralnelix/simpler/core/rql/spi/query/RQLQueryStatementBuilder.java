/*
 * Defines a query builder made of per-clause builders for select, from, where, group by, order by
 * and limit. Its build method turns an entity, a column spec, filters, ordering and paging into an
 * RQLQueryStatement. The static factory picks the implementation from the vendor read from
 * RDBConnector, so the connector must be set up first. Oracle is the only vendor mapped to an
 * implementation.
 */
package com.ralnelix.simpler.core.rql.spi.query;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;
import com.ralnelix.simpler.core.rql.exceptions.InvalidRQLQueryStatementBuilder;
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
import com.ralnelix.simpler.core.rql.implementation.oracle.OracleQueryStatementBuilderImpl;
import com.ralnelix.simpler.core.rql.spi.query.fromClause.FromStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.groupByClause.GroupByStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.limitClause.LimitClauseBuilder;
import com.ralnelix.simpler.core.rql.spi.query.orderByClause.OrderByBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.SelectStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereStatementBuilder;

import java.util.Map;

public interface RQLQueryStatementBuilder {
    SelectStatementBuilder getSelectStatementBuilder();
    FromStatementBuilder getFromStatementBuilder();
    WhereStatementBuilder getWhereStatementBuilder();

    GroupByStatementBuilder getGroupByStatementBuilder();
    OrderByBuilder getOrderByBuilder();

    LimitClauseBuilder getLimitClauseBuilder();
    /**
     * Declares checked exceptions for a missing entity, columns or filters, and for malformed
     * column, aggregator and filter specs, so callers must handle or rethrow each one. The limit
     * and offset arguments are plain ints.
     */
    RQLQueryStatement build(String entity, Map<String, Object> columns, Map<String, Object> filters, Map<String,String> orderBy,
                            int limit, int offset) throws NoEntityFound, NoColumnsFound, NoFiltersFound, InvalidColumnConfigFormat,
                            InvalidAggregatorOperator, InvalidFilterCompoundOperator,
            InvalidFilterCompoundChildInstance, InvalidFilterColumn, InvalidFilterOperator, AggregatesNotAllowedInFilters;


    /**
     * For the Oracle vendor it returns a new OracleQueryStatementBuilderImpl on every call. Any
     * other non-null vendor raises InvalidRQLQueryStatementBuilder with that vendor's key. It also
     * declares RDBConnectorNotInitialized.
     */
    static RQLQueryStatementBuilder getNativeStatementBuilder() throws RDBConnectorNotInitialized,
            InvalidRQLQueryStatementBuilder {
        final RDBConnector.Vendor vendor=RDBConnector.getVendor();
        // Calling equals on the constant keeps this comparison from throwing when vendor is null.
        if(RDBConnector.Vendor.ORACLE.equals(vendor)){
            return new OracleQueryStatementBuilderImpl();
        }
        // The assert only runs when assertions are enabled. Without them, a null vendor reaches
        // vendor.getKey() and raises NullPointerException.
        assert vendor != null;
        throw  new InvalidRQLQueryStatementBuilder(vendor.getKey());
    }
}
