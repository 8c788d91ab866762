/*
 * Offers a blocking layer over RDBRepository. Reads go through query and writes go through save.
 * Each call waits on the repository's reactive result via toFuture().get() and rethrows checked
 * failures as RuntimeException. The string form of query fills bind parameters into the JSON text
 * before parsing it into an RQueryRequest. Insert, update and delete each build an RDMLRequest
 * whose three operation lists hold the rows in one slot and empty lists in the other two; the
 * single-row and Any variants convert their input and funnel into the list form. Because query
 * declares RDBConnectorNotInitialized, RDBConnector.create must have run before reads.
 */
package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;
import com.ralnelix.simpler.core.db.repository.RDBRepository;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RDMLRequest;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.RQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class RQLClient {

    /**
     * Created per client; every public method delegates to it.
     */
    private final RDBRepository rdbRepository;

    public RQLClient() {
        this.rdbRepository = new RDBRepository();
    }

    public List<DBRow> query(RQueryRequest queryRequest) {
        try {
            // Blocks the calling thread until the repository's result completes. A failure inside
            // it surfaces as ExecutionException and, like a missing connector or an interrupt, is
            // rethrown wrapped in RuntimeException.
            return rdbRepository.query(queryRequest).toFuture().get();
        } catch (RDBConnectorNotInitialized | InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public List<DBRow> query(String rqlStringJson, List<Object> params) {
        try {
            // Substitution works on the raw JSON text before parsing, so
            // RQueryRequest.fromJsonString only sees the filled-in request.
            rqlStringJson = RQLUtils.replaceBindParams(rqlStringJson, params);
            RQueryRequest queryRequest = RQueryRequest.fromJsonString(rqlStringJson);
            return rdbRepository.query(queryRequest).toFuture().get();
        } catch (RDBConnectorNotInitialized | ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public DBRow strictQueryRow(String rqlStringJson, List<Object> params){
        return strictQueryRowIfNull(rqlStringJson,params, "No rows were found");
    }

    /**
     * Returns only the first row: with three matches, dbRows.get(0) is returned and the other two
     * are dropped. A null or empty result throws RuntimeException carrying errorMessage instead of
     * returning null.
     */
    public DBRow strictQueryRowIfNull(String rqlStringJson, List<Object> params, String errorMessage) {
        List<DBRow> dbRows = query(rqlStringJson, params);
        if (dbRows != null && dbRows.size() > 0) {
            return dbRows.get(0);
        }
        throw new RuntimeException(errorMessage);
    }

    public List<DBRow> insert(String entityName, List<DBRow> rows) {
        // Map.of rejects null values, so a null entityName throws NullPointerException here before
        // any database call. Rows are flattened with DBRow::toMap, and the update and delete lists
        // are sent empty.
        RDMLRequest rdmlRequest = RDMLRequest.create(Map.of(
                "entity", entityName,
                "insert", rows.stream().map(DBRow::toMap).collect(Collectors.toList()),
                "update", List.of(),
                "delete", List.of()
        ));
        try {
            return rdbRepository.save(rdmlRequest).toFuture().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public List<DBRow> insert(String entityName, DBRow row) {
        return insert(entityName, List.of(row));
    }

    /**
     * A map becomes one DBRow. In a list, each map element becomes a DBRow and any other element
     * passes through unchanged before RQLUtils.toList hands the list to the list form of insert.
     * Any other input type throws.
     */
    public List<DBRow> insertAny(String entityName, Object rows) {
        if (RQLUtils.isMap(rows)) {
            return insert(entityName, DBRow.fromMap(RQLUtils.toMap(rows)));
        } else if (RQLUtils.isList(rows)) {
            List<Object> list = RQLUtils.toList(rows).stream().map(row -> {
                if (RQLUtils.isMap(row)) {
                    return DBRow.fromMap(RQLUtils.toMap(row));
                }
                return row;
            }).collect(Collectors.toList());
            return insert(entityName, RQLUtils.toList(list));
        }
        throw new RuntimeException("InsertAny accepts only List or Map");
    }

    public List<DBRow> update(String entityName, List<DBRow> rows) {
        // Same request shape as insert, but the rows occupy the update slot.
        RDMLRequest rdmlRequest = RDMLRequest.create(Map.of(
                "entity", entityName,
                "insert", List.of(),
                "update", rows.stream().map(DBRow::toMap).collect(Collectors.toList()),
                "delete", List.of()
        ));
        try {
            return rdbRepository.save(rdmlRequest).toFuture().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public List<DBRow> update(String entityName, DBRow row) {
        return update(entityName, List.of(row));
    }

    /**
     * Converts its input exactly as insertAny does, then routes to update.
     */
    public List<DBRow> updateAny(String entityName, Object rows) {
        if (RQLUtils.isMap(rows)) {
            return update(entityName, DBRow.fromMap(RQLUtils.toMap(rows)));
        } else if (RQLUtils.isList(rows)) {
            List<Object> list = RQLUtils.toList(rows).stream().map(row -> {
                if (RQLUtils.isMap(row)) {
                    return DBRow.fromMap(RQLUtils.toMap(row));
                }
                return row;
            }).collect(Collectors.toList());
            return update(entityName, RQLUtils.toList(list));
        }
        throw new RuntimeException("UpdateAny accepts only List or Map");
    }

    public List<DBRow> delete(String entityName, List<DBRow> rows) {
        // Rows to remove are sent as maps in the delete slot, with insert and update empty.
        RDMLRequest rdmlRequest = RDMLRequest.create(Map.of(
                "entity", entityName,
                "insert", List.of(),
                "update", List.of(),
                "delete", rows.stream().map(DBRow::toMap).collect(Collectors.toList())
        ));
        try {
            return rdbRepository.save(rdmlRequest).toFuture().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public List<DBRow> delete(String entityName, DBRow row) {
        return delete(entityName, List.of(row));
    }

    /**
     * Same conversion as insertAny, routed to delete.
     */
    public List<DBRow> deleteAny(String entityName, Object rows) {
        if (RQLUtils.isMap(rows)) {
            return delete(entityName, DBRow.fromMap(RQLUtils.toMap(rows)));
        } else if (RQLUtils.isList(rows)) {
            List<Object> list = RQLUtils.toList(rows).stream().map(row -> {
                if (RQLUtils.isMap(row)) {
                    return DBRow.fromMap(RQLUtils.toMap(row));
                }
                return row;
            }).collect(Collectors.toList());
            return delete(entityName, RQLUtils.toList(list));
        }
        throw new RuntimeException("DeleteAny accepts only List or Map");
    }

    /**
     * Lets a caller send a prebuilt RDMLRequest, for example one carrying inserts, updates and
     * deletes together, through the same blocking wrapper.
     */
    public List<DBRow> save(RDMLRequest rdmlRequest) {
        try {
            return rdbRepository.save(rdmlRequest).toFuture().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
