package com.ralnelix.simpler.core.rql.spi.query.groupByClause;

import java.util.Map;

public interface GroupByStatementBuilder {
  String build(Map<String, Object> groupBy, Map<String, Map<String, Object>> entities);
}
