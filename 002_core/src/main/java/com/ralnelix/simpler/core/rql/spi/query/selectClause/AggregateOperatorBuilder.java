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

    public static List<String> toList() {
      return Arrays.stream(RQLAggregateOperations.values())
          .map(RQLAggregateOperations::getKey)
          .toList();
    }
  }

  protected abstract String count(String tableAlias, String joinClause, String value);

  protected abstract String sum(String tableAlias, String joinClause, String value);

  protected abstract String avg(String tableAlias, String joinClause, String value);

  protected abstract String min(String tableAlias, String joinClause, String value);

  protected abstract String max(String tableAlias, String joinClause, String value);

  public String build(
      String tableAlias, String joinClause, String value, String aggregateOperator)
      throws InvalidAggregatorOperator {
    if (RQLAggregateOperations.COUNT.getKey().equals(aggregateOperator)) {
      return count(tableAlias, joinClause, value);
    } else if (RQLAggregateOperations.SUM.getKey().equals(aggregateOperator)) {
      return sum(tableAlias, joinClause, value);
    } else if (RQLAggregateOperations.AVG.getKey().equals(aggregateOperator)) {
      return avg(tableAlias, joinClause, value);
    } else if (RQLAggregateOperations.MIN.getKey().equals(aggregateOperator)) {
      return min(tableAlias, joinClause, value);
    } else if (RQLAggregateOperations.MAX.getKey().equals(aggregateOperator)) {
      return max(tableAlias, joinClause, value);
    } else {
      throw new InvalidAggregatorOperator(aggregateOperator);
    }
  }

  public String build(
      String tableAlias,
      String joinClause,
      String value,
      RQLAggregateOperations aggregateOperator)
      throws InvalidAggregatorOperator {

    return build(tableAlias, joinClause, value, aggregateOperator.getKey());
  }
}
