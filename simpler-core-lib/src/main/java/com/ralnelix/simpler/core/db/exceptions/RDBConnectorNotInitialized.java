/*
 * Checked exception thrown by RDBConnector's getters while no connection pool exists.
 */
package com.ralnelix.simpler.core.db.exceptions;

public class RDBConnectorNotInitialized extends Exception{

    public RDBConnectorNotInitialized() {
        super("RDB Connection pool is not yet created, please make sure you call RDBConnector.create(connectionConfig) on application bootstrap lifecycle!");
    }
}
