/*
 * Checked error naming an unsupported vendor; its message lists the vendors that
 * RDBConnector.Vendor.toList() returns.
 */
package com.ralnelix.simpler.core.rql.exceptions;

import com.ralnelix.simpler.core.db.connection.RDBConnector;

public class InvalidRQLQueryStatementBuilder extends Exception{
    public InvalidRQLQueryStatementBuilder(String vendor) {
        super("RQLQueryStatementBuilder is not yet implemented for " + vendor + " Only " + RDBConnector.Vendor.toList().toString() + " are available at this moment!");
    }
}
