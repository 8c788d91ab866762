/*
 * Contract rendering many-to-one join column config into a select fragment string.
 */
package com.ralnelix.simpler.core.rql.spi.query.selectClause;

import java.util.Map;

public interface ManyToOneJoinColumnsStatementBuilder {

  String build(Map<String, Object> m2oColumnsConfig, Map<String, Map<String, Object>> entities);
}
