/*
 * Contract rendering an int limit and offset as a clause string.
 */
package com.ralnelix.simpler.core.rql.spi.query.limitClause;

public interface LimitClauseBuilder {
  LimitClauseBuilder getLimitClauseBuilder();

  String build(int limit, int offset);
}
