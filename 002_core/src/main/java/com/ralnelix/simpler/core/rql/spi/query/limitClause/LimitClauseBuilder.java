package com.ralnelix.simpler.core.rql.spi.query.limitClause;

public interface LimitClauseBuilder {
  LimitClauseBuilder getOrderByBuilder();

  String build(int limit, int offset);
}
