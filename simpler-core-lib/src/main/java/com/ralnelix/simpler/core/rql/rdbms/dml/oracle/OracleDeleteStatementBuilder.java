/*
 * Builds an Oracle DELETE that removes one row from the entity's table by its id. The result is a
 * one-entry map from the SQL text to its bind values.
 */
package com.ralnelix.simpler.core.rql.rdbms.dml.oracle;

import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.rdbms.dml.types.DeleteStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OracleDeleteStatementBuilder implements DeleteStatementBuilder {

    @Override
    public Map<String, List<Object>> build(String entity, DBRow row) {
        List<Object> params = new ArrayList<>();

        String sql = "DELETE FROM "+RQLUtils.getTableName(entity)+" WHERE id=:1";
        // Only the row's id key is read and bound to :1. Any other keys in the row are ignored.
        params.add(row.get("id"));


        return Map.of(sql,params);
    }
}
