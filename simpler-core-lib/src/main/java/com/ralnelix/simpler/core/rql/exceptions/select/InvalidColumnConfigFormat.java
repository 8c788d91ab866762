/*
 * Checked error for a column config that is neither a JSON object nor a Boolean; the message calls
 * getClass on the config, so a null config raises NullPointerException.
 */
package com.ralnelix.simpler.core.rql.exceptions.select;

public class InvalidColumnConfigFormat extends Exception {
    public InvalidColumnConfigFormat(String columnName, Object columnConfig) {
        super("Invalid column configuration format found for " + columnName + " as " + columnConfig.getClass().getSimpleName()+", only JSON Object or Boolean are allowed in this position");
    }
}
