package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.db.connection.RDBConnector;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactories;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/** Opens the pool on the Oracle stand-in (MariaDB database simpler_test) and makes the tables anew. */
public class TestDatabase {

    public static void reset() throws Exception {
        RDBConnector.create(Map.of("rql.rdbc.vendor", "oracle", "rql.rdbc.host", "127.0.0.1", "rql.rdbc.port", "3306",
                "rql.rdbc.username", "simpler", "rql.rdbc.password", "simpler", "rql.rdbc.db-schema", "simpler_test",
                "rql.rdbc.pool-size", "5"));
        Flux.usingWhen(RDBConnector.getPool().create(), connection -> Flux.concat(
                        run(connection, "DROP TABLE IF EXISTS PURCHASE_ORDER"),
                        run(connection, "DROP TABLE IF EXISTS CUSTOMER"),
                        run(connection, "CREATE TABLE CUSTOMER (id VARCHAR(36) PRIMARY KEY, name VARCHAR(100), "
                                + "email VARCHAR(100), created_on DATETIME, updated_on DATETIME)"),
                        run(connection, "CREATE TABLE PURCHASE_ORDER (id VARCHAR(36) PRIMARY KEY, customer_id VARCHAR(36), "
                                + "amount DECIMAL(10,2), status VARCHAR(20), created_on DATETIME, updated_on DATETIME)")),
                Connection::close).blockLast();
    }

    /** The first column of a query's rows, read on a connection of its own: only what was committed. */
    public static List<String> committed(String sql) {
        return Flux.usingWhen(ConnectionFactories.get("r2dbc:oracle://simpler:simpler@127.0.0.1:3306/simpler_test").create(),
                connection -> Flux.from(connection.createStatement(sql).execute())
                        .flatMap(result -> result.map((row, metadata) -> String.valueOf(row.get(0)))),
                Connection::close).collectList().block();
    }

    private static Mono<Long> run(Connection connection, String sql) {
        return Flux.from(connection.createStatement(sql).execute()).flatMap(r -> r.getRowsUpdated()).then(Mono.just(0L));
    }
}
