/*
 * Holds a built SQL statement with its positional bind values. Lombok generates the accessors,
 * equals/hashCode and the all-args constructor.
 */
package com.ralnelix.simpler.core.rql.spi.query;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class RQLQueryStatement {
    private String statement;
    private List<Object> queryParams;
    @Override
    public String toString(){
        return statement + "\n"+queryParams.toString();
    }
}
