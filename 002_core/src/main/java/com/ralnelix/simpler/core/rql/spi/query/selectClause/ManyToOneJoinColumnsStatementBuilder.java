package com.ralnelix.simpler.core.rql.spi.query.selectClause;

import java.util.Map;

public interface ManyToOneJoinColumnsStatementBuilder {

  String build(Map<String, Object> o2mColumnsConfig, Map<String, Map<String, Object>> entities);
}
