/*
 * Turns an entity name and a row into DELETE SQL mapped to its bind values.
 */
package com.ralnelix.simpler.core.rql.rdbms.dml.types;

import com.ralnelix.simpler.core.db.types.DBRow;

import java.util.List;
import java.util.Map;

public interface DeleteStatementBuilder {
    Map<String, List<Object>> build(String entity, DBRow row);
}
