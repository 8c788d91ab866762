/*
 * Turns an RQL query map or JSON text into a request holding entity, selected columns, filters,
 * ordering and paging; by default it takes 100 rows from offset 0.
 */
package com.ralnelix.simpler.core.rql;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class RQueryRequest {

    public static final int DEFAULT_LIMIT = 100;

    private String entity;
    private Map<String, Object> columns;
    private Map<String, Object> filters;
    private Map<String, String> orderBy;
    private int limit = DEFAULT_LIMIT;
    private int offset = 0;

    public static RQueryRequest from(Map<String, Object> request) {
        RQueryRequest queryRequest = new RQueryRequest();
        queryRequest.entity = (String) request.get("entity");
        // mutable copies: RDBRepository puts the mapTo filters of listOf queries into them
        queryRequest.columns = request.get("columns") == null ? null : new HashMap<>(RQLUtils.toMap(request.get("columns")));
        // Absent filters become an empty map that later code can add to.
        queryRequest.filters = request.get("filters") == null ? new HashMap<>() : new HashMap<>(RQLUtils.toMap(request.get("filters")));
        // Cast only: orderBy may be null and is the caller's own map.
        queryRequest.orderBy = RQLUtils.toMap(request.get("orderBy"));
        // Accepts a number or numeric text, so 20 and "20" both work.
        if (request.get("limit") != null) queryRequest.limit = RQLUtils.toForceInteger(request.get("limit"));
        if (request.get("offset") != null) queryRequest.offset = RQLUtils.toForceInteger(request.get("offset"));
        return queryRequest;
    }

    public static RQueryRequest fromJsonString(String rqlJson) {
        try {
            return from(RQLUtils.toMapFromJsonString(rqlJson));
        } catch (Exception e) {
            throw new RuntimeException("Invalid RQL json, " + e.getMessage());
        }
    }
}
