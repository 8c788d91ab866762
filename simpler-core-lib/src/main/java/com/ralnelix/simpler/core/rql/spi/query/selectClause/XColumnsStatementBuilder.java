/*
 * Contract rendering one column config map as a select string, throwing InvalidColumnConfigFormat
 * on bad input.
 */
package com.ralnelix.simpler.core.rql.spi.query.selectClause;

import com.ralnelix.simpler.core.rql.exceptions.select.InvalidColumnConfigFormat;

import java.util.Map;

public interface XColumnsStatementBuilder {
  String build(Map<String, Object> columnConfig) throws InvalidColumnConfigFormat;
}
