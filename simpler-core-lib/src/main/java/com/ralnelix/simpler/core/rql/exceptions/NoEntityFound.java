/*
 * Thrown by the Oracle query builder when the entity is null or empty.
 */
package com.ralnelix.simpler.core.rql.exceptions;

public class NoEntityFound extends Exception {
    public NoEntityFound() {
        super("Entity is mandatory, if you are using RSchemaRequest, you can define entity key or supply webhook class");
    }
}
