/*
 * Builds an Oracle UPDATE that sets every key of the row, including id when it is present, and
 * selects the target row by id. The result is a one-entry map from the SQL text to the bind values
 * in placeholder order.
 */
package com.ralnelix.simpler.core.rql.rdbms.dml.oracle;

import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.rdbms.dml.types.UpdateStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OracleUpdateStatementBuilder implements UpdateStatementBuilder {
    public Map<String, List<Object>> build(String entity, DBRow row){
        final List<Object> params=new ArrayList<>();
        final StringBuilder sqlBuilder=new StringBuilder("UPDATE");
        sqlBuilder.append(" ").append(RQLUtils.getTableName(entity)).append(" ").append("SET").append(" ");
        final List<String> columnValues=new ArrayList<>();
        int count=1;
        for(String column: row.getKeys()){
            columnValues.add(RQLUtils.camelCaseToSnakeCase(column)+" =:"+count);
            params.add(row.get(column));
            count++;
        }
        sqlBuilder.append(String.join(", ",columnValues));
        // By this point count has moved one past the last SET placeholder, so the WHERE id takes
        // the next number. For example, keys name and id give SET name =:1, id =:2 WHERE id=:3,
        // and the id value is added to params last.
        sqlBuilder.append(" ").append("WHERE").append(" ").append("id").append("=").append(":").append(count);
        params.add(row.get("id"));
        return Map.of(sqlBuilder.toString(),params);
    }
}
