/*
 * Contract rendering a map of string options as an ORDER BY string.
 */
package com.ralnelix.simpler.core.rql.spi.query.orderByClause;

import java.util.Map;

public interface OrderByBuilder {
  OrderByBuilder getOrderByBuilder();

  String build(Map<String, String> options);
}
