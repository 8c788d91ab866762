/*
 * Contract for building the SELECT clause from a select config and the entity map. It exposes
 * builders for X columns, one-to-many join columns and many-to-one join columns, and may fail on
 * bad column config or an unknown aggregate.
 */
package com.ralnelix.simpler.core.rql.spi.query.selectClause;

import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidColumnConfigFormat;

import java.util.Map;

public interface SelectStatementBuilder {
  XColumnsStatementBuilder getXColumnsStatementBuilder();

  OneToManyJoinColumnsStatementBuilder getOneToManyJoinColumnsStatementBuilder();

  ManyToOneJoinColumnsStatementBuilder getManyToOneJoinColumnsStatementBuilder();

  String build(Map<String, Object> selectConfig, Map<String, Map<String, Object>> entities)
      throws InvalidColumnConfigFormat, InvalidAggregatorOperator;
}
