/*
 * Runs SQL over R2DBC connections taken from the pool held by RDBConnector and turns each result
 * row into a DBRow with RQLUtils.toDBRow. executeQuery runs one statement on its own connection,
 * and executeBulkSave runs a list of statements one after another inside one transaction. Both
 * borrow a connection per subscription and close it when the stream ends, fails or is cancelled.
 * Both reuse executeStatement to bind parameters and map rows.
 */
package com.ralnelix.simpler.core.db.execute;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;
import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.RQLUtils;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.Statement;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class RDBExecutor {

    private static final Logger log = LoggerFactory.getLogger(RDBExecutor.class);

    /**
     * Binds each parameter by its 1-based position given as a string name: the list [5, null]
     * binds "1" to 5 and "2" to a null typed as Object.
     */
    @Deprecated
    public static Flux<DBRow> executeStatement(Connection connection, String sql, List<Object> bindParams) {
        Statement statement = connection.createStatement(sql);

        for (int i = 0; i < bindParams.size(); i++) {
            Object paramValue = bindParams.get(i);
            if (paramValue == null) {
                statement = statement.bindNull(String.valueOf(i + 1), Object.class);
            } else {
                statement = statement.bind(String.valueOf(i + 1), paramValue);
            }
        }

        // Rows from every result the statement yields are merged into one flux.
        return Flux.from(statement.execute())
                .flatMap(result -> result.map((row, metadata) -> RQLUtils.toDBRow(row)));
    }

    public static Flux<DBRow> executeQuery(String sql, List<Object> bindParams) throws RDBConnectorNotInitialized {
        log.debug("Executing Query \n\t\t" + sql + "\n\t\tWith bind Params: " + bindParams.toString());

        // The pool must already be set, or getPool throws, or requireNonNull throws a
        // NullPointerException.
        return Flux.usingWhen(Objects.requireNonNull(RDBConnector.getPool()).create(),
                connection -> Flux.from(executeStatement(connection, sql, bindParams)),
                Connection::close);

    }

    public static Flux<Void> executeBulkSave(List<Map<String, List<Object>>> bulkStatementsWithParamsList) throws RDBConnectorNotInitialized {
        return Flux.usingWhen(Objects.requireNonNull(RDBConnector.getPool()).create(),
                connection -> {
                    // Statements run strictly in list order, because concatMap waits for each to
                    // finish. On any failure the transaction is rolled back and the first error is
                    // passed on, so the commit runs only after every statement succeeds.
                    return Mono.from(connection.beginTransaction()) // Start transaction
                            .thenMany(Flux.fromIterable(bulkStatementsWithParamsList)
                                    .concatMap(statementWithParams -> {
                                        // Only the first key and first value of each map are read,
                                        // so each map is expected to hold one SQL string and its
                                        // parameter list.
                                        String sql = statementWithParams.keySet().iterator().next();
                                        List<Object> bindParams = statementWithParams.values().iterator().next();

                                        log.debug("Executing DML \n\t\t" + sql + "\n\t\tWith bind Params: " + bindParams.toString());

                                        return executeStatement(connection, sql, bindParams)
                                                .then();
                                    }))
                            .onErrorResume(error -> Mono.from(connection.rollbackTransaction()) // Rollback on error
                                    .then(Mono.error(error)))
                            .concatWith(Mono.from(connection.commitTransaction())); // Commit transaction on success
                },
                Connection::close);
    }
    


}
