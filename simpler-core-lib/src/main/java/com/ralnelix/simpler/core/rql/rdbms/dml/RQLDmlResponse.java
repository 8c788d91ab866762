/*
 * Wraps the ordered list of String-to-parameter-list maps built by RQLDmlStatementBuilder. Lombok
 * @Data adds accessors, while toString prints only the list.
 */
package com.ralnelix.simpler.core.rql.rdbms.dml;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Data
public class RQLDmlResponse {
    List<Map<String, List<Object>>> bulkStatementsWithParams = new ArrayList<>();

    @Override
    public String toString() {
        return bulkStatementsWithParams.toString();
    }

    public RQLDmlResponse(List<Map<String, List<Object>>> bulkStatementsWithParams) {
        this.bulkStatementsWithParams = bulkStatementsWithParams;
    }
}
