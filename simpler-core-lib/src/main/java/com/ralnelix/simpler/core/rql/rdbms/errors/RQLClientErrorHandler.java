/*
 * Turns a database exception into a message for the client by choosing a handler for the vendor.
 * Each abstract handle method covers one kind of error. The vendor subclass's toClientMessage
 * decides the order in which they are tried.
 */
package com.ralnelix.simpler.core.rql.rdbms.errors;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.rql.rdbms.errors.oracle.OracleClientErrorHandler;

public abstract class RQLClientErrorHandler {

    /**
     * Protected and not final so that subclasses can read it and also replace it. The Oracle
     * handler replaces it with the cause.
     */
    protected Throwable throwable;

    public RQLClientErrorHandler(Throwable throwable){
        this.throwable=throwable;
    }
    protected abstract String handleUniqueKeyConstraint();
    protected abstract String handleInvalidTableName();
    protected abstract String handleInvalidColumnName();
    protected abstract String handleInvalidForeignKeyValue();
    protected abstract String handleMissingMandatoryColumnInInsert();
    protected abstract String handleMissingMandatoryColumnInUpdate();
    protected abstract String handleBadSqlGrammar();
    protected abstract String toClientMessage();

    /**
     * Only the ORACLE vendor has a handler. For any other vendor the raw exception message is
     * returned as it is, and that message can be null.
     */
    public static String toClientMessage(RDBConnector.Vendor vendor,Throwable throwable){
        RQLClientErrorHandler handler=null;
        if(vendor==RDBConnector.Vendor.ORACLE){
            handler=new OracleClientErrorHandler(throwable);
        }
        if(handler!=null){
            return handler.toClientMessage();
        }else{
            return throwable.getMessage();
        }
    }

}
