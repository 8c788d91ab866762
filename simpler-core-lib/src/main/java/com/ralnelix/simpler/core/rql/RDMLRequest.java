/*
 * Builds a save request of rows to insert, update and delete for one entity. Each row is tagged
 * with its status and checked against the entity's columns when that entity is configured.
 */
package com.ralnelix.simpler.core.rql;

import com.ralnelix.simpler.core.db.types.DBRow;

import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class RDMLRequest {

    private String entity;
    private List<DBRow> insert;
    private List<DBRow> update;
    private List<DBRow> delete;

    public static RDMLRequest create(Map<String, Object> request) {
        RDMLRequest rdmlRequest = new RDMLRequest();
        rdmlRequest.entity = (String) request.get("entity");
        // Looked up with get, so an unconfigured entity gives null and its rows skip validation.
        REntityConfig entityConfig = RQLManager.getEntityConfigs().get(rdmlRequest.entity);
        Map<String, Object> columns = entityConfig == null ? null : entityConfig.getColumns();
        rdmlRequest.insert = toRows(request.get("insert"), DBRow.RowStatus.INSERT, columns);
        rdmlRequest.update = toRows(request.get("update"), DBRow.RowStatus.UPDATE, columns);
        rdmlRequest.delete = toRows(request.get("delete"), DBRow.RowStatus.DELETE, columns);
        return rdmlRequest;
    }

    private static List<DBRow> toRows(Object rows, DBRow.RowStatus status, Map<String, Object> columns) {
        // A missing list gives an empty immutable list, and the mapped lists from toList are
        // unmodifiable too.
        if (rows == null) return List.of();
        return RQLUtils.<Map<String, Object>>toList(rows).stream().map(map -> {
            DBRow row = DBRow.fromMap(map);
            row.setStatus(status);
            if (columns != null) {
                try {
                    row.selfValidate(columns);
                } catch (RuntimeException e) {
                    // The exception is rethrown carrying its cause's message when a cause exists,
                    // and its own message otherwise.
                    throw new RuntimeException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }
            return row;
        }).toList();
    }
}
