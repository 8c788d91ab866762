/*
 * Answers RQL query and save requests by building SQL through the rql builders and running it with
 * RDBExecutor. A query runs the main statement first. It then runs one child query for each column
 * configured as a "listOf", limits that query to the fetched parent ids through an injected
 * "mapTo" filter, and attaches the matching child rows to each parent row under the column's name.
 * Because child queries go back through queryInternal, nested listOf columns resolve recursively.
 * A save builds insert, update and delete statements and runs them in one transaction. On both
 * paths errors are rewritten into vendor-aware client messages.
 */
package com.ralnelix.simpler.core.db.repository;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.db.exceptions.InvalidRDBVendor;
import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;
import com.ralnelix.simpler.core.db.execute.RDBExecutor;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RDMLRequest;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.RQueryRequest;
import com.ralnelix.simpler.core.rql.exceptions.InvalidAddListOfInstance;
import com.ralnelix.simpler.core.rql.exceptions.InvalidRQLQueryStatementBuilder;
import com.ralnelix.simpler.core.rql.exceptions.NoColumnsFound;
import com.ralnelix.simpler.core.rql.exceptions.NoEntityFound;
import com.ralnelix.simpler.core.rql.exceptions.NoFiltersFound;
import com.ralnelix.simpler.core.rql.exceptions.dml.IdFoundInInsert;
import com.ralnelix.simpler.core.rql.exceptions.dml.NoIdFoundToDelete;
import com.ralnelix.simpler.core.rql.exceptions.dml.NoIdFoundToUpdate;
import com.ralnelix.simpler.core.rql.exceptions.filter.AggregatesNotAllowedInFilters;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterColumn;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundChildInstance;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundOperator;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterOperator;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidColumnConfigFormat;
import com.ralnelix.simpler.core.rql.rdbms.dml.RQLDmlResponse;
import com.ralnelix.simpler.core.rql.rdbms.dml.RQLDmlStatementBuilder;
import com.ralnelix.simpler.core.rql.rdbms.errors.RQLClientErrorHandler;
import com.ralnelix.simpler.core.rql.spi.query.RQLQueryStatement;
import com.ralnelix.simpler.core.rql.spi.query.RQLQueryStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereOperatorBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Holds no state; every method works only on its arguments and the shared connector.
 */
public record RDBRepository() {

    public Mono<List<DBRow>> query(RQueryRequest queryRequest) throws RDBConnectorNotInitialized {
        var entity = queryRequest.getEntity();
        var columns = queryRequest.getColumns();
        var filters = queryRequest.getFilters();
        var orderBy = queryRequest.getOrderBy();
        var limit = queryRequest.getLimit();
        var offset = queryRequest.getOffset();

        // Errors thrown while building the statement are caught here, and errors signalled later
        // by the reactive chain are caught by onErrorResume. Both become the same client-facing
        // RuntimeException.
        try {
            return queryInternal(entity, columns, filters, orderBy, limit, offset)
                    .onErrorResume(throwable -> {
                        throw toClientException(throwable);
                    });
        } catch (Exception ex) {
            throw toClientException(ex);
        }
    }

    /**
     * The message comes from RQLClientErrorHandler for the configured vendor. If reading the
     * vendor or forming the message fails, that failure is wrapped instead and the original error
     * is dropped.
     */
    private RuntimeException toClientException(Throwable ex) {
        try {
            return new RuntimeException(RQLClientErrorHandler.toClientMessage(RDBConnector.getVendor(), ex));
        } catch(Exception _ex) {
            return new RuntimeException(_ex);
        }
    }

    private Mono<List<DBRow>> queryInternal(
            String entity,
            Map<String, Object> columns,
            Map<String, Object> filters,
            Map<String, String> orderBy,
            int limit,
            int offset)
            throws RDBConnectorNotInitialized, InvalidRQLQueryStatementBuilder, NoEntityFound, NoColumnsFound, NoFiltersFound,
            InvalidAggregatorOperator, InvalidFilterCompoundOperator, InvalidFilterCompoundChildInstance, InvalidColumnConfigFormat, InvalidFilterColumn, InvalidFilterOperator, AggregatesNotAllowedInFilters {

        // 1. Get Sql Statements
        var rqlQueryStatementBuilder = RQLQueryStatementBuilder.getNativeStatementBuilder();

        // Validation happens during build, so invalid entities, columns or filters fail before any
        // connection is taken.
        var rqlQueryStatement = rqlQueryStatementBuilder.build(entity, columns, filters, orderBy, limit, offset);

        return RDBExecutor.executeQuery(rqlQueryStatement.getStatement(), rqlQueryStatement.getQueryParams())
                .collectList()
                .flatMap(dbRows -> {

                    try {
                        // 2. Get List Of Column Configs
                        Map<String, Object> listOfColumnConfigs = new HashMap<>();

                        // Collects the "listOf" sub-config for each map-valued column that
                        // RQLUtils.isListOfColumn accepts. For example, columns {"name": true,
                        // "orders": {"listOf": cfg}} give {"orders": cfg}.
                        columns.forEach((key, value) -> {
                            if(RQLUtils.isListOfColumn(value) && value instanceof Map)
                                listOfColumnConfigs.put(key, RQLUtils.toMap(value).get("listOf"));
                        });


                        return processListOfColumnConfigs(entity, dbRows, listOfColumnConfigs);

                    } catch (Exception e) {
                        return Mono.error(e);
                    }
                });

    }

    private Mono<List<DBRow>> processListOfColumnConfigs(
            String parentEntity,
            List<DBRow> parentRows,
            Map<String, Object> listOfColumnConfigs)  {

        // Without listOf columns, the parent rows are returned exactly as fetched.
        if(listOfColumnConfigs.isEmpty()) return Mono.just(parentRows);

        // The child queries for different columns may run at the same time. Each one writes only
        // its own alias key into the shared parent rows, and the final then waits for all of them
        // before emitting the mutated list.
        return Flux.fromIterable(listOfColumnConfigs.entrySet())
                .flatMap(columnAlias -> {
                    try {
                        return processListOfColumnConfigsInternal(columnAlias.getKey(), parentEntity, parentRows, listOfColumnConfigs)
                                .flatMapMany(childRows -> {
                                    // Children are matched to parents by "<parentEntity>Id"
                                    // against the parent's "id". With parent entity "customer", a
                                    // child whose customerId is 7 goes under the parent whose id
                                    // is 7. A parent with no children gets an empty list.
                                    var parentId = parentEntity + "Id";

                                    parentRows.forEach(parentRow ->
                                            parentRow.set(columnAlias.getKey(), childRows.stream()
                                                    .filter(childRow -> childRow.get(parentId).equals(parentRow.get("id")))
                                                    .collect(Collectors.toList())));

                                    return Flux.fromIterable(parentRows);
                                });
                    } catch (Exception e) {
                        return Flux.error(e);
                    }
                }).then(Mono.just(parentRows));
    }

    private Mono<List<DBRow>> processListOfColumnConfigsInternal (
            String columnAlias,
            String parentEntity,
            List<DBRow> parentRows,
            Map<String, Object> listOfColumnConfigs) throws Exception {

            // A listOf value that is not a map is rejected before any query runs.
            if(!(listOfColumnConfigs.get(columnAlias) instanceof Map))
                throw new InvalidAddListOfInstance();

            var listOfConfig = RQLUtils.toMap(listOfColumnConfigs.get(columnAlias));
            var queryRequest = RQueryRequest.from(listOfConfig);

            // Mutates the child request's filters and columns in place before the child query
            // runs, so both must be mutable maps.
            setMapToInLastFilter(parentEntity, parentRows, queryRequest.getColumns(), queryRequest.getFilters(), false);

            return queryInternal(
                    queryRequest.getEntity(),
                    queryRequest.getColumns(),
                    queryRequest.getFilters(),
                    queryRequest.getOrderBy(),
                    queryRequest.getLimit(),
                    queryRequest.getOffset()
            );
    }

    private void setMapToInLastFilter(
            String mappingEntity,
            List<DBRow> mappingRows,
            Map<String, Object> columns,
            Object _filters,
            boolean isInnerMap) {

        // Filters that are absent or not a map are left untouched, so no parent-id restriction is
        // added.
        if(!(_filters instanceof Map)) return;

        var filters = RQLUtils.toMap(_filters);


        // When no filter holds a "mapTo", this is the innermost level, and the parent-id filter is
        // added here.
        if(!RQLUtils.isAnyFilterContainsMapTo(filters)) {
            if(isInnerMap) {
                // The nested "filters" map is replaced by a HashMap copy, so the put in
                // setMapToInLastFilterInternal works even when the original map was immutable or
                // missing.
                filters.put("filters", new HashMap<>(RQLUtils.toMap(filters.getOrDefault("filters", Map.of()))));
                setMapToInLastFilterInternal(mappingEntity, mappingRows, columns, RQLUtils.toMap(filters.get("filters")), true);
                return;
            }

            setMapToInLastFilterInternal(mappingEntity, mappingRows, columns, filters, false);
            return;
        }

        // Iterates over a copy of the keys because setMapToInLastFilterInternal adds a key to this
        // same map during the loop.
        for(var columnName : new ArrayList<>(filters.keySet())) {
            if(!(filters.get(columnName) instanceof Map)) continue;

            var filterConfig = RQLUtils.toMap(filters.get(columnName));
            // Descends into the mapTo's own map with isInnerMap true, so the parent-id filter
            // lands in the deepest "filters" map.
            if(filterConfig.containsKey("mapTo")) {
                setMapToInLastFilter(mappingEntity, mappingRows, columns, filterConfig.get("mapTo"), true);
            } else {
                // Runs once for each map filter without "mapTo". Repeated puts write the same key
                // and value, so only one entry remains.
                setMapToInLastFilterInternal(mappingEntity, mappingRows, columns, filters, isInnerMap);
            }
        }
    }

    private void setMapToInLastFilterInternal(
            String mappingEntity,
            List<DBRow> mappingRows,
            Map<String, Object> columns,
            Map<String, Object> filters,
            boolean isInnerMap) {

            var currColumn = mappingEntity + "Id";
            // Parent ids are taken in row order and may repeat if the parent rows repeat them.
            var idLists = mappingRows.stream()
                    .map(parentRow -> parentRow.get("id")).toList();

            // Builds {"mapTo": {"id": mappingEntity, "filters": {"id": {ANY_OF key: ids}}}}. For
            // customer rows with ids [1, 2], the key "customerId" limits children to those linked
            // to customers 1 or 2.
            var filter = Map.of("mapTo",
                    Map.of("id", mappingEntity, "filters",
                            Map.of("id", Map.of(
                                    WhereOperatorBuilder.RQLWhereOperators.ANY_OF.getKey(), idLists))));

            filters.put(currColumn, filter);

            // the child rows carry the parent link, to be matched to their parents, wherever the link filter stands
            columns.put(currColumn, true);

    }

   public Mono<List<DBRow>> save(RDMLRequest rdmlRequest){
        var entity = rdmlRequest.getEntity();
        var insertRows = rdmlRequest.getInsert();
        var updateRows = rdmlRequest.getUpdate();
        var deleteRows = rdmlRequest.getDelete();


        // Errors from building the DML are mapped here, and errors raised during execution are
        // mapped by onErrorResume, the same way query does.
        try {
            return saveInternal(entity, insertRows, updateRows, deleteRows)
                    .onErrorResume(throwable -> {
                        throw toClientException(throwable);
                    });
        } catch(Exception ex) {
            throw toClientException(ex);
        }
    }

    private Mono<List<DBRow>> saveInternal(
            String entity,
            List<DBRow> insertRows,
            List<DBRow> updateRows,
            List<DBRow> deleteRows) throws RDBConnectorNotInitialized, InvalidRDBVendor, NoIdFoundToUpdate, IdFoundInInsert, NoIdFoundToDelete {
        
        // 1. Get Dml RQLDmlResponse
        RQLDmlResponse response = new RQLDmlStatementBuilder().build(entity, insertRows, updateRows, deleteRows);

        var bulkStatementsWithParams = response.getBulkStatementsWithParams();
        var successRows = new ArrayList<DBRow>();

        // The rows returned are the request's own rows, taken in insert, update, delete order with
        // null lists skipped. They are not values read back from the database.
        if (insertRows != null) successRows.addAll(insertRows);
        if (updateRows != null) successRows.addAll(updateRows);
        if (deleteRows != null) successRows.addAll(deleteRows);

        // collectList only waits for the transactional bulk save to complete. If it fails, the
        // rows are not returned and the error propagates instead.
        return RDBExecutor.executeBulkSave(bulkStatementsWithParams)
                .collectList()
                .thenReturn(successRows);

    }
    



}
