/*
 * Turns rows to insert, update and delete for one entity into one ordered list of statement maps:
 * all inserts, then updates, then deletes. The constructor picks vendor-specific builders from the
 * connector's vendor. build stores its arguments in fields that the three prepare methods read, so
 * those methods depend on build having assigned them first. Insert rows get a generated id and
 * createdOn/updatedOn timestamps written into the caller's own DBRow objects, and update rows get
 * a new updatedOn. Delete rows are reduced to a new row carrying only the id. A row failing its id
 * check throws, and no response is returned for the call.
 */
package com.ralnelix.simpler.core.rql.rdbms.dml;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.db.exceptions.InvalidRDBVendor;
import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.exceptions.dml.IdFoundInInsert;
import com.ralnelix.simpler.core.rql.exceptions.dml.NoIdFoundToDelete;
import com.ralnelix.simpler.core.rql.exceptions.dml.NoIdFoundToUpdate;
import com.ralnelix.simpler.core.rql.rdbms.dml.oracle.OracleDeleteStatementBuilder;
import com.ralnelix.simpler.core.rql.rdbms.dml.oracle.OracleInsertStatementBuilder;
import com.ralnelix.simpler.core.rql.rdbms.dml.oracle.OracleUpdateStatementBuilder;
import com.ralnelix.simpler.core.rql.rdbms.dml.types.DeleteStatementBuilder;
import com.ralnelix.simpler.core.rql.rdbms.dml.types.InsertStatementBuilder;
import com.ralnelix.simpler.core.rql.rdbms.dml.types.UpdateStatementBuilder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RQLDmlStatementBuilder {
    private String entity;
    private List<DBRow> insertRows;
    private List<DBRow> updateRows;
    private List<DBRow> deleteRows;

    InsertStatementBuilder insertStatementBuilder;
    UpdateStatementBuilder updateStatementBuilder;
    DeleteStatementBuilder deleteStatementBuilder;

    /**
     * Any vendor other than ORACLE ends in InvalidRDBVendor with an empty message. The assert runs
     * only when assertions are enabled; otherwise a null vendor fails at equals with
     * NullPointerException.
     */
    public RQLDmlStatementBuilder() throws RDBConnectorNotInitialized, InvalidRDBVendor {
        RDBConnector.Vendor vendor = RDBConnector.getVendor();
        assert vendor != null;

        if (vendor.equals(RDBConnector.Vendor.ORACLE)) {
            insertStatementBuilder = new OracleInsertStatementBuilder();
            updateStatementBuilder = new OracleUpdateStatementBuilder();
            deleteStatementBuilder = new OracleDeleteStatementBuilder();
        } else {
            throw new InvalidRDBVendor("");
        }
    }

    /**
     * A null or empty list for any of the three kinds simply contributes no statements.
     */
    public RQLDmlResponse build(String entity, List<DBRow> insertRows, List<DBRow> updateRows, List<DBRow> deleteRows)
            throws IdFoundInInsert, NoIdFoundToUpdate, NoIdFoundToDelete {
        this.entity = entity;
        this.insertRows = insertRows;
        this.updateRows = updateRows;
        this.deleteRows = deleteRows;

        List<Map<String, List<Object>>> bulkStatements = new ArrayList<>();
        bulkStatements.addAll(prepareBulkInsertStatements());
        bulkStatements.addAll(prepareBulkUpdateStatements());
        bulkStatements.addAll(prepareBulkDeleteStatements());

        return new RQLDmlResponse(bulkStatements);
    }

    private List<Map<String, List<Object>>> prepareBulkInsertStatements() throws IdFoundInInsert {
        if (insertRows == null || insertRows.size() == 0) {
            return new ArrayList<>();
        }

        List<Map<String, List<Object>>> bulkStatements = new ArrayList<>();
        for (DBRow row : insertRows) {
            // Insert rows must not carry "id", because the id is always generated here.
            if (row.contains("id")) {
                throw new IdFoundInInsert();
            }

            row.set("id", RQLUtils.generateUUID());
            // createdOn and updatedOn come from two separate clock reads, so they can differ
            // slightly.
            row.set("createdOn", new Timestamp(System.currentTimeMillis()));
            row.set("updatedOn", new Timestamp(System.currentTimeMillis()));

            bulkStatements.add(this.insertStatementBuilder.build(entity, row));
        }

        return bulkStatements;
    }

    private List<Map<String, List<Object>>> prepareBulkUpdateStatements() throws NoIdFoundToUpdate {
        if (updateRows == null || updateRows.size() == 0) {
            return new ArrayList<>();
        }

        List<Map<String, List<Object>>> bulkStatements = new ArrayList<>();
        for (DBRow row : updateRows) {
            // Both update and delete need "id" to identify the target row.
            if (!row.contains("id")) {
                throw new NoIdFoundToUpdate();
            }

            row.set("updatedOn", new Timestamp(System.currentTimeMillis()));

            bulkStatements.add(this.updateStatementBuilder.build(entity, row));
        }

        return bulkStatements;
    }

    private List<Map<String, List<Object>>> prepareBulkDeleteStatements() throws NoIdFoundToDelete {
        if (deleteRows == null || deleteRows.size() == 0) {
            return new ArrayList<>();
        }

        List<Map<String, List<Object>>> bulkStatements = new ArrayList<>();
        for (DBRow row : deleteRows) {
            if (!row.contains("id")) {
                throw new NoIdFoundToDelete();
            }

            // Only the id is copied into a fresh DELETE-status row, so the delete builder sees no
            // other columns of the caller's row.
            DBRow deleteRow = new DBRow(DBRow.RowStatus.DELETE);
            deleteRow.set("id", row.get("id"));

            bulkStatements.add(this.deleteStatementBuilder.build(entity, deleteRow));
        }

        return bulkStatements;
    }
}
