/*
 * Contract for building a whole WHERE clause from a column map, a filter map and the entity map,
 * with a paramBinders list passed alongside. It exposes the WhereOperatorBuilder for single
 * conditions and declares failures for bad operators, columns, compound operators, compound
 * children and aggregates in filters.
 */
package com.ralnelix.simpler.core.rql.spi.query.whereClause;

import com.ralnelix.simpler.core.rql.exceptions.filter.AggregatesNotAllowedInFilters;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterColumn;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundChildInstance;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterCompoundOperator;
import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterOperator;

import java.util.List;
import java.util.Map;

public interface WhereStatementBuilder {
  /**
   * As an interface field this is implicitly public static final, and List.of makes it
   * unmodifiable; both keys are upper case.
   */
  List<String> COMPOUND_OPERATORS = List.of("AND", "OR");

  WhereOperatorBuilder getOperatorBuilder();

  String build(
      Map<String, Object> columns,
      Map<String, Object> filter,
      Map<String, Map<String, Object>> entities,
      List<Object> paramBinders)
      throws InvalidFilterOperator,
          InvalidFilterColumn,
          InvalidFilterCompoundOperator,
          InvalidFilterCompoundChildInstance,
          AggregatesNotAllowedInFilters;
}
