/*
 * Assembles the SELECT list by running three builders in a fixed order: plain X columns, then
 * one-to-many aggregates, then many-to-one join columns. Both join builders add to the same
 * joinedEntities map, so this order decides which entity gets which alias, and the filled map is
 * left in the caller's hands afterwards. Each getter returns a new builder, which lets a subclass
 * substitute its own.
 */
package com.ralnelix.simpler.core.rql.implementation.oracle.query.selectClause;

import com.ralnelix.simpler.core.rql.exceptions.select.InvalidAggregatorOperator;
import com.ralnelix.simpler.core.rql.exceptions.select.InvalidColumnConfigFormat;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.ManyToOneJoinColumnsStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.OneToManyJoinColumnsStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.SelectStatementBuilder;
import com.ralnelix.simpler.core.rql.spi.query.selectClause.XColumnsStatementBuilder;

import java.util.Map;

public class SelectStatementBuilderImpl implements SelectStatementBuilder {
    @Override
    public XColumnsStatementBuilder getXColumnsStatementBuilder() {
        return new XColumnsStatementBuilderImpl();
    }

    @Override
    public OneToManyJoinColumnsStatementBuilder getOneToManyJoinColumnsStatementBuilder() {
        return new OneToManyJoinColumnsStatementBuilderImpl();
    }

    @Override
    public ManyToOneJoinColumnsStatementBuilder getManyToOneJoinColumnsStatementBuilder() {
        return new ManyToOneJoinColumnsStatementBuilderImpl();
    }

    @Override
    public String build(Map<String, Object> columns, Map<String, Map<String, Object>> joinedEntities) throws InvalidColumnConfigFormat, InvalidAggregatorOperator {

        StringBuilder sqlBuilder = new StringBuilder("SELECT ");

        // The X part comes first and is appended without a check, because its builder returns a
        // string rather than null.
        String xColumnsStatement = getXColumnsStatementBuilder().build(columns);
        sqlBuilder.append(xColumnsStatement);

        String oneToManyColumnsStatement = getOneToManyJoinColumnsStatementBuilder().build(columns, joinedEntities);
        // The join builders return null when they produce nothing, so the comma separator is added
        // only before a part that exists.
        if (oneToManyColumnsStatement != null) {
            sqlBuilder.append(",").append(" ").append(oneToManyColumnsStatement);
        }

        String manyToOneColumnsStatement = getManyToOneJoinColumnsStatementBuilder().build(columns, joinedEntities);
        if (manyToOneColumnsStatement != null) {
            sqlBuilder.append(",").append(" ").append(manyToOneColumnsStatement);
        }

        return sqlBuilder.toString();
    }
}
