/*
 * Checked exception for an unrecognized vendor string. Its message quotes the bad value and lists
 * every Vendor key in declaration order, e.g. [oracle, mysql, postgresql].
 */
package com.ralnelix.simpler.core.db.exceptions;

import com.ralnelix.simpler.core.db.connection.RDBConnector;

import java.util.Arrays;
import java.util.stream.Collectors;

public class InvalidRDBVendor extends Exception{

    public InvalidRDBVendor(String vendor) {
        super("\"" + vendor + "\" is an invalid RDB Vendor only [" +
                Arrays.stream(RDBConnector.Vendor.values()).map(RDBConnector.Vendor::getKey).collect(Collectors.joining(", "))
                + "] are supported at this time!");
    }
}
