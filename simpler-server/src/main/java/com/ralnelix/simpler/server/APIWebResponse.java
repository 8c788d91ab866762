/*
 * Builds the JSON envelope returned by the API endpoints: a status of "success" or "error", an
 * optional message and, on success, a data payload. Instances act as their own factories, so
 * callers create a throwaway object and call a getter that returns a fresh, filled-in instance,
 * optionally wrapped in a Mono for a reactive response body.
 */
package com.ralnelix.simpler.server;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public class APIWebResponse {
    /**
     * Public fields are what gets serialized into the response body; status holds "success" or
     * "error".
     */
    public String status;
    public String message;
    public Object data;

    //success response
    private APIWebResponse getEmptySuccessResponse(){
        APIWebResponse apiWebResponse = new APIWebResponse();
        apiWebResponse.status = "success";
        apiWebResponse.message = null;
        return apiWebResponse;
    }

    public APIWebResponse getSuccessResponse(Object row){
        APIWebResponse apiWebResponse = getEmptySuccessResponse();
        apiWebResponse.data = row;
        return apiWebResponse;
    }

    public Mono<APIWebResponse> getMonoSuccessResponse(Object row){
        return Mono.just(getSuccessResponse(row));
    }

    //failed response
    public APIWebResponse getErrorResponse(Throwable throwable){
        // The message comes from getMessage, which can be null, and data stays null for errors.
        APIWebResponse apiWebResponse = new APIWebResponse();
        apiWebResponse.status = "error";
        apiWebResponse.message = throwable.getMessage();
        return apiWebResponse;
    }

    public Mono<APIWebResponse> getMonoErrorResponse(Throwable throwable){
        return Mono.just(getErrorResponse(throwable));
    }

    public APIWebResponse getErrorResponse(String message){
        APIWebResponse apiWebResponse = new APIWebResponse();
        apiWebResponse.status = "error";
        apiWebResponse.message = message;
        return apiWebResponse;
    }

    public Mono<APIWebResponse> getMonoErrorResponse(String message){
        return Mono.just(getErrorResponse(message));
    }

    /**
     * Unlike the helpers in RServerUtils, this one answers with HTTP 500 and a plain map instead
     * of an APIWebResponse.
     */
    public static Mono<ServerResponse> getRawErrorServerResponse(String message){
        Map<String, String> errorResponse = new HashMap<>();
        errorResponse.put("status", "error");
        errorResponse.put("message", message);
        return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(errorResponse));
    }
}
