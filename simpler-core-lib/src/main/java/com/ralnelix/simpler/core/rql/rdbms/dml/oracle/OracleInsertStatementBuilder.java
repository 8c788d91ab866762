/*
 * Turns a DBRow into an Oracle INSERT with one numbered bind placeholder per row key. The result
 * is a one-entry map from the SQL text to the matching list of values.
 */
package com.ralnelix.simpler.core.rql.rdbms.dml.oracle;

import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.rdbms.dml.types.InsertStatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OracleInsertStatementBuilder implements InsertStatementBuilder {
    public Map<String, List<Object>> build(String entity, DBRow row){
        List<Object> params=new ArrayList<>();
        final StringBuilder sqlBuilder=new StringBuilder("INSERT");
        sqlBuilder.append(" ").append("INTO").append(" ").append(RQLUtils.getTableName(entity)).append("(");
        final List<String> columns=new ArrayList<>();
        final List<String> values=new ArrayList<>();
        int count=1;
        // Columns, placeholders and params are all filled in the same loop, so position n lines up
        // across all three lists. For example, keys firstName and age give INSERT INTO
        // <table>(first_name,age) VALUES(:1,:2) with params [firstName value, age value].
        for(String column: row.getKeys()){
            columns.add(RQLUtils.camelCaseToSnakeCase(column));
            values.add(":"+count);
            params.add(row.get(column));
            count++;
        }
        sqlBuilder.append(String.join(",",columns)).append(")").append(" ").append("VALUES").append("(").append(String.join(",",values));
        sqlBuilder.append(")");
        return Map.of(sqlBuilder.toString(),params);
    }

}
