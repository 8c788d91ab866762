/*
 * Converts Oracle database errors into short client messages. toClientMessage first replaces the
 * stored throwable with its cause, then calls each handle method in turn. Each handle method reads
 * that shared field, checks the message's ORA code prefix or the exception type, and returns
 * either text or null. The first non-null result wins. Column names are cut out of unique-index
 * and foreign-key messages, which only works when the constraint names follow the
 * UNQ_IDX_TBL_/CLMN_ and MSO_FK_TBL_/CLMN_/_TBL_ patterns.
 */
package com.ralnelix.simpler.core.rql.rdbms.errors.oracle;

import com.ralnelix.simpler.core.rql.RQLUtils;
import com.ralnelix.simpler.core.rql.rdbms.errors.RQLClientErrorHandler;

import io.r2dbc.spi.R2dbcBadGrammarException;

public class OracleClientErrorHandler extends RQLClientErrorHandler  {

    /**
     * ORA codes that the handle methods match against the start of the message.
     */
    private static final  String ORACLE_02291="ORA-02291";
    private static final String ORACLE_00001="ORA-00001";
    private static final String ORACLE_00942="ORA-00942";
    private static final String ORACLE_00904="ORA-00904";
    private static final String ORACLE_01400="ORA-01400";
    private static final String ORACLE_01407="ORA-01407";
    

    /**
     * Takes the text after UNQ_IDX_TBL_, then the text after the next CLMN_, up to the next ')',
     * and lowercases it. For example, ...(S.UNQ_IDX_TBL_USER_CLMN_EMAIL_ID) gives email_id. A ')'
     * must follow the column name.
     */
    private String getColumnNameFromUniqueIndexMsg(String message){
        if(!(message.contains("UNQ_IDX_TBL_"))){
           return  "NOT_VALID_SIMPLER_UNIQUE_INDEX_FORMAT,  redefine your UniqueIndex name in database to match  with Simpler formats";
        }
        message=message.substring(message.indexOf("UNQ_IDX_TBL_")+12);
        message=message.substring(message.indexOf("CLMN_")+5);
        message=message.substring(0,message.indexOf(")"));
        return message.toLowerCase();
    }


    /**
     * The presence check looks for MSO_FK_TBL_, but the cut starts at the first FK_TBL_. It keeps
     * the text after CLMN_ up to the next _TBL_, in its original case. For example,
     * MSO_FK_TBL_ORDER_CLMN_CUSTOMER_ID_TBL_CUSTOMER gives CUSTOMER_ID.
     */
    public  static String getColumnNameFromFKMsg(String message){
        if(!(message.contains("MSO_FK_TBL_"))){
           return  "NOT_VALID_SIMPLER_FK_FORMAT,  redefine your foreign key name in database to match  with Simpler formats";
        }
        message=message.substring(message.indexOf("FK_TBL_")+7);
        message=message.substring(message.indexOf("CLMN_")+5);
        message=message.substring(0,message.indexOf("_TBL_"));
        return message;
    }

    public OracleClientErrorHandler(Throwable throwable){
        super(throwable);
    }
    @Override
    protected String handleUniqueKeyConstraint(){
        String message=throwable.getMessage();
        // toProperCase receives the camel-cased column with " already exists!" already attached.
        // If the index name does not match the pattern, the helper's format notice goes through
        // the same conversions.
        if(message.startsWith(ORACLE_00001)){
            return "Such "+RQLUtils.toProperCase(RQLUtils.snakeCaseToCamelCase(getColumnNameFromUniqueIndexMsg(message))+" already exists!");
        }
        return null;
    }

    @Override
    protected String handleInvalidTableName(){
        String message=throwable.getMessage();
        if(message.startsWith(ORACLE_00942)){
            return "Invalid/no entity found ";
        }
        return null;
    }

    @Override
    protected String handleInvalidColumnName(){
        String message=throwable.getMessage();
        if(message.startsWith(ORACLE_00904)){
            // Every occurrence of the code is removed, and the rest of the driver's message is
            // appended after the fixed prefix.
            return "Invalid/no column found, "+message.replace(ORACLE_00904,"");
        }
        return null;
    }

    @Override
    protected String handleMissingMandatoryColumnInInsert(){
        String message=throwable.getMessage();
        if(message.startsWith(ORACLE_01400)){
            return "Missing mandatory columns while insert";
        }
        return null;
    }

    @Override
    protected String handleMissingMandatoryColumnInUpdate(){
        String message=throwable.getMessage();
        if(message.startsWith(ORACLE_01407)){
            return "Missing mandatory columns while update";
        }
        return null;
    }
    @Override
    protected String handleInvalidForeignKeyValue(){
        String message=throwable.getMessage();
        if(message.startsWith(ORACLE_02291)){
            // The column parsed from the constraint name is converted from snake case to camel
            // case and then to proper case for display.
            String columnName=getColumnNameFromFKMsg(message);
            columnName=RQLUtils.toProperCase(RQLUtils.snakeCaseToCamelCase(columnName));
            return "You have entered invalid value for "+columnName;
        }
        return null;
    }
    @Override
    protected String handleBadSqlGrammar(){
        // Matches on the exception type instead of on a message code.
        if(throwable instanceof R2dbcBadGrammarException){
            return "Bad RQL statement "+throwable.getMessage();
        }
        return  null;
    }

    /**
     * Not declared in the base class. Returns a fixed hint when the network adapter cannot
     * connect, and otherwise returns the message itself, so it works as the final fallback.
     */
    protected String handleMiscErrors(){
        String message=throwable.getMessage();
        if(message.contains("The Network Adapter could not establish the connection")){
            return "Unable to connect to the database, please consult admin!";
        }
        return  message;
    }

    protected String toClientMessage(){

        // A null throwable, or a null message after unwrapping, gives the generic text.
        if(throwable==null){
            return "Something went wrong!";
        }
        // the handlers read the cause, where a wrapped database error keeps its code
        if(throwable.getCause()!=null){
            // Only one level of cause is unwrapped. The field itself is overwritten, so every
            // handle method called afterwards on this instance sees the cause.
            throwable=throwable.getCause();
        }
        final String message=throwable.getMessage();
        if(message==null){
            return "Something went wrong!";
        }
        // The code checks come before the type test and the connection text. So an
        // R2dbcBadGrammarException carrying ORA-00942 or ORA-00904 still gets the table or column
        // message.
        String msg=handleUniqueKeyConstraint();
        if(msg!=null){
            return msg;
        }
        msg=handleInvalidTableName();
        if(msg!=null){
            return msg;
        }
        msg=handleInvalidColumnName();
        if(msg!=null){
            return msg;
        }
        msg=handleInvalidForeignKeyValue();
        if(msg!=null){
            return msg;
        }
        msg= handleMissingMandatoryColumnInInsert();
        if(msg!=null){
            return msg;
        }
        msg= handleMissingMandatoryColumnInUpdate();
        if(msg!=null){
            return msg;
        }
        msg=handleBadSqlGrammar();
        if(msg!=null){
            return msg;
        }
        msg = handleMiscErrors();
        if(msg!=null){
            return msg;
        }
        return message;
    }

}
