/*
 * Contract that turns an entity name and entity map into a FROM clause string and hands out its
 * paired WHERE builder.
 */
package com.ralnelix.simpler.core.rql.spi.query.fromClause;

import com.ralnelix.simpler.core.rql.spi.query.whereClause.WhereStatementBuilder;

import java.util.List;
import java.util.Map;

public interface FromStatementBuilder {
  WhereStatementBuilder getWhereStatementBuilder();

  String build(
      String entity, Map<String, Map<String, Object>> entities, List<Object> parameters);
}
