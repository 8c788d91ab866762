/*
 * Contract turning a column map and an entity map into a GROUP BY string.
 */
package com.ralnelix.simpler.core.rql.spi.query.groupByClause;

import java.util.Map;

public interface GroupByStatementBuilder {
  String build(Map<String, Object> columns, Map<String, Map<String, Object>> entities);
}
