/*
 * Maps an aggregate operator key (count, avg, sum, min or max) to one of five abstract fragment
 * methods, which subclasses implement for a table alias, join column and column name. The string
 * overload of build compares the key with each enum key in turn and calls the matching method. The
 * enum overload forwards its key to the string overload. Any key outside the enum raises
 * InvalidAggregatorOperator.
 */
package com.ralnelix.simpler.core.rql.spi.query.selectClause;

import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;

import java.util.Arrays;
import java.util.List;

public abstract class AggregateOperatorBuilder {

  public enum RQLAggregateOperations {
    COUNT("count"),
    AVG("avg"),
    SUM("sum"),
    MIN("min"),
    MAX("max");

    private final String key;

    RQLAggregateOperations(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }

    /**
     * Returns the keys in declaration order: count, avg, sum, min, max.
     */
    public static List<String> toList() {
      return Arrays.stream(RQLAggregateOperations.values())
          .map(RQLAggregateOperations::getKey)
          .toList();
    }
  }

  protected abstract String count(String tableAlias, String joinColumn, String columnName);

  protected abstract String sum(String tableAlias, String joinColumn, String columnName);

  protected abstract String avg(String tableAlias, String joinColumn, String columnName);

  protected abstract String min(String tableAlias, String joinColumn, String columnName);

  protected abstract String max(String tableAlias, String joinColumn, String columnName);

  public String build(
      String tableAlias, String joinColumn, String columnName, String aggregateOperator)
      throws InvalidAggregatorOperator {
    // Matching is exact and case-sensitive, so "COUNT" falls through to the exception; because
    // equals is called on the constant's key, a null operator also reaches the exception rather
    // than throwing NullPointerException.
    if (RQLAggregateOperations.COUNT.getKey().equals(aggregateOperator)) {
      return count(tableAlias, joinColumn, columnName);
    } else if (RQLAggregateOperations.SUM.getKey().equals(aggregateOperator)) {
      return sum(tableAlias, joinColumn, columnName);
    } else if (RQLAggregateOperations.AVG.getKey().equals(aggregateOperator)) {
      return avg(tableAlias, joinColumn, columnName);
    } else if (RQLAggregateOperations.MIN.getKey().equals(aggregateOperator)) {
      return min(tableAlias, joinColumn, columnName);
    } else if (RQLAggregateOperations.MAX.getKey().equals(aggregateOperator)) {
      return max(tableAlias, joinColumn, columnName);
    } else {
      throw new InvalidAggregatorOperator(aggregateOperator);
    }
  }

  public String build(
      String tableAlias,
      String joinColumn,
      String columnName,
      RQLAggregateOperations aggregateOperator)
      throws InvalidAggregatorOperator {

    // A null enum argument throws NullPointerException on getKey before any dispatch.
    return build(tableAlias, joinColumn, columnName, aggregateOperator.getKey());
  }
}
