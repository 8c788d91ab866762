/*
 * Builds the JSON envelope for query and save results: a status, an optional message, and the rows
 * as plain maps. As with the API envelope, an instance serves as a factory for fresh instances,
 * optionally wrapped in a Mono.
 */
package com.ralnelix.simpler.server;

import com.ralnelix.simpler.core.db.types.DBRow;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

public class RQLWebResponse {
    public String status;
    public String message;
    public List<Map<String, Object>> rows;

    //success response
    private RQLWebResponse getEmptySuccessResponse(){
        RQLWebResponse rqlWebResponse = new RQLWebResponse();
        rqlWebResponse.status = "success";
        rqlWebResponse.message = null;
        return rqlWebResponse;
    }

    public RQLWebResponse getSuccessResponse(List<DBRow> rows){
        RQLWebResponse rqlWebResponse = getEmptySuccessResponse();
        // Each DBRow is converted with toMap; Stream.toList yields an unmodifiable list.
        rqlWebResponse.rows = rows.stream().map(DBRow::toMap).toList();
        return rqlWebResponse;
    }

    public Mono<RQLWebResponse> getMonoSuccessResponse(List<DBRow> rows){
        return Mono.just(getSuccessResponse(rows));
    }

    //failed response
    public RQLWebResponse getErrorResponse(Throwable throwable){
        RQLWebResponse rqlWebResponse = new RQLWebResponse();
        rqlWebResponse.status = "error";
        rqlWebResponse.message = throwable.getMessage();
        // Error envelopes carry an empty rows list rather than null, so rows serializes as an
        // empty array.
        rqlWebResponse.rows = List.of();
        return rqlWebResponse;
    }

    public Mono<RQLWebResponse> getMonoErrorResponse(Throwable throwable){
        return Mono.just(getErrorResponse(throwable));
    }
}
