/*
 * Contract rendering one-to-many join column config into a select fragment, declared to fail on
 * unknown aggregate operators.
 */
package com.ralnelix.simpler.core.rql.spi.query.selectClause;

import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;

import java.util.Map;

public interface OneToManyJoinColumnsStatementBuilder {

  String build(Map<String, Object> o2mColumnsConfig, Map<String, Map<String, Object>> entities)
      throws InvalidAggregatorOperator;
}
