/*
 * Renders an Oracle row-limiting clause: build(10, 20) yields OFFSET 20 ROWS FETCH NEXT 10 ROWS
 * ONLY, padded with spaces, so rows 21 to 30 come back.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.limitClause;

import com.ralnelix.simpler.core.rql.spi.query.limitClause.LimitClauseBuilder;

public class LimitClauseBuilderImpl implements LimitClauseBuilder {
    @Override
    public LimitClauseBuilder getLimitClauseBuilder() {
        return new LimitClauseBuilderImpl();
    }

    @Override
    public String build(int limit, int offset) {
        return " OFFSET " + offset + " ROWS " + " FETCH NEXT " + limit + " ROWS ONLY ";
    }
}
