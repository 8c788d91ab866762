/*
 * Produces failed Reactor Monos for client errors, rewriting a Throwable into a vendor-specific
 * message or wrapping a plain string directly.
 */
package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;
import com.ralnelix.simpler.core.rql.rdbms.errors.RQLClientErrorHandler;

import reactor.core.publisher.Mono;

public class RQLError<T> {

    public static <T> Mono<T> clientError(Throwable throwable) {
        try {
            return Mono.error(new RuntimeException(
                    RQLClientErrorHandler.toClientMessage(RDBConnector.getVendor(), throwable)
            ));
        } catch (RDBConnectorNotInitialized e) {
            // With no connector created no vendor is known, so the original throwable is emitted
            // untranslated.
            return Mono.error(throwable);
        }
    }

    public static <T> Mono<T> clientError(String errorMessage) {
        return Mono.error(new RuntimeException(errorMessage));
    }
}
