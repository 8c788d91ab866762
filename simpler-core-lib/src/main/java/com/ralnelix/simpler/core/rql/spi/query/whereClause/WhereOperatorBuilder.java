/*
 * Turns one filter condition into a predicate string: the operator key picks one of thirteen
 * abstract methods that subclasses supply. Each method gets the table alias, column, raw value and
 * the caller's paramBinders list, which build passes through as is. The enum overload forwards its
 * key to the string overload. Keys outside the enum raise InvalidFilterOperator.
 */
package com.ralnelix.simpler.core.rql.spi.query.whereClause;

import com.ralnelix.simpler.core.rql.exceptions.filter.InvalidFilterOperator;

import java.util.List;

public abstract class WhereOperatorBuilder {

  /**
   * Keys are camelCase and build compares them case-sensitively, so a caller must send
   * "lessThanOrEquals" exactly; "lessthanorequals" or "LESS_THAN_OR_EQUALS" is rejected.
   */
  public enum RQLWhereOperators {
    EQUALS("equals"),
    NOT_EQUALS("notEquals"),
    LESS_THAN("lessThan"),
    LESS_THAN_OR_EQUALS("lessThanOrEquals"),
    GREATER_THAN("greaterThan"),
    GREATER_THAN_OR_EQUALS("greaterThanOrEquals"),
    IS_NULL("isNull"),
    IS_NOT_NULL("isNotNull"),
    CONTAINS("contains"),
    NOT_CONTAINS("notContains"),
    ANY_OF("anyOf"),
    NONE_OF("noneOf"),
    BETWEEN("between");

    private final String key;

    RQLWhereOperators(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  /**
   * All thirteen operator methods share one signature, so build can pass the same four arguments
   * to whichever it picks. This equals only overloads Object.equals by name and does not override
   * it, because its parameter list differs.
   */
  protected abstract String equals(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String notEquals(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String lessThan(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String lessThanOrEquals(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String greaterThan(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String greaterThanOrEquals(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  /**
   * isNull and isNotNull take the same value and paramBinders arguments as the rest; build
   * forwards the caller's value to them unchanged.
   */
  protected abstract String isNull(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String isNotNull(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String contains(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String notContains(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String anyOf(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  protected abstract String noneOf(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  /**
   * between receives its value as a single Object; build does not check its shape, so how both
   * bounds are carried is decided by the subclass.
   */
  protected abstract String between(
      String tableAlias, String column, Object value, List<Object> paramBinders);

  public String build(
      String tableAlias,
      String column,
      String operator,
      Object value,
      List<Object> paramBinders)
      throws InvalidFilterOperator {
    // The chain tests keys in a different order from the enum, with contains and anyOf before the
    // comparisons; since every key is distinct, at most one branch matches. A null operator
    // matches none, because equals is called on the constant's key, and so ends in the exception.
    if (RQLWhereOperators.EQUALS.getKey().equals(operator)) {
      return equals(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.NOT_EQUALS.getKey().equals(operator)) {
      return notEquals(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.CONTAINS.getKey().equals(operator)) {
      return contains(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.ANY_OF.getKey().equals(operator)) {
      return anyOf(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.IS_NULL.getKey().equals(operator)) {
      return isNull(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.LESS_THAN.getKey().equals(operator)) {
      return lessThan(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.LESS_THAN_OR_EQUALS.getKey().equals(operator)) {
      return lessThanOrEquals(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.GREATER_THAN.getKey().equals(operator)) {
      return greaterThan(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.GREATER_THAN_OR_EQUALS.getKey().equals(operator)) {
      return greaterThanOrEquals(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.IS_NOT_NULL.getKey().equals(operator)) {
      return isNotNull(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.NOT_CONTAINS.getKey().equals(operator)) {
      return notContains(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.NONE_OF.getKey().equals(operator)) {
      return noneOf(tableAlias, column, value, paramBinders);
    } else if (RQLWhereOperators.BETWEEN.getKey().equals(operator)) {
      return between(tableAlias, column, value, paramBinders);
    } else {
      // The exception carries the rejected key as given, including null.
      throw new InvalidFilterOperator(operator);
    }
  }

  public String build(
      String tableAlias,
      String column,
      RQLWhereOperators operator,
      Object value,
      List<Object> paramBinders)
      throws InvalidFilterOperator {

    // A null enum throws NullPointerException on getKey before dispatch.
    return build(tableAlias, column, operator.getKey(), value, paramBinders);
  }
}
