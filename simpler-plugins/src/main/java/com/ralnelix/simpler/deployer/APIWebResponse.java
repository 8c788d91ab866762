/*
 * Wraps API results in a small envelope of status, message and data, and serves it as JSON from
 * Spring WebFlux. The instance methods each build a new envelope and never touch the receiver's
 * fields, so the receiver only acts as a factory. The two static helpers wrap an envelope in a
 * ServerResponse. Both reply with HTTP 200, so clients tell success from error only by the status
 * field.
 */
package com.ralnelix.simpler.deployer;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public class APIWebResponse {
    public String status;

    public String message;

    public Object data;

    /**
     * A success envelope has a null message; data stays null until getSuccessResponse sets it.
     */
    private APIWebResponse getEmptySuccessResponse() {
        APIWebResponse response = new APIWebResponse();
        response.status = "success";
        response.message = null;

        return response;
    }

    public APIWebResponse getSuccessResponse(Object row) {
        APIWebResponse response = this.getEmptySuccessResponse();
        response.data = row;
        return response;
    }

    public Mono<APIWebResponse> getMonoSuccessResponse(Object row) {
        return Mono.just(this.getSuccessResponse(row));
    }

    /**
     * Error envelopes leave data null and carry only the throwable's message, which may itself be
     * null.
     */
    public APIWebResponse getErrorResponse(Throwable throwable) {
        APIWebResponse response = new APIWebResponse();
        response.status = "error";
        response.message = throwable.getMessage();

        return response;
    }

    public Mono<APIWebResponse> getMonoErrorResponse(Throwable throwable) {
        return Mono.just(this.getErrorResponse(throwable));
    }

    public APIWebResponse getErrorResponse(String message) {
        APIWebResponse response = new APIWebResponse();
        response.status = "error";
        response.message = message;

        return response;
    }

    public Mono<APIWebResponse> getMonoErrorResponse(String message) {
        return Mono.just(this.getErrorResponse(message));
    }


    public static Mono<ServerResponse> getServerSuccessResponseForAPI(Object data) {
        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new APIWebResponse().getMonoSuccessResponse(data), APIWebResponse.class);
    }

    public static Mono<ServerResponse> getServerErrorResponseForAPI(Throwable throwable) {
        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new APIWebResponse().getMonoErrorResponse(throwable), APIWebResponse.class);
    }

}
