/*
 * Stand-in for Oracle Database: Oracle can't run here. This R2DBC driver answers for "oracle" and hands every
 * connection on to MariaDB (org.mariadb:r2dbc-mariadb) with sql_mode=ORACLE, so the Oracle SQL that simpler-core
 * writes (":1" binds, OFFSET/FETCH, "||") runs unchanged. MariaDB has no codec for java.sql.Timestamp nor for
 * bindNull(name, Object.class): those go on as LocalDateTime and String.class; a transaction starts with
 * START TRANSACTION, as BEGIN opens a block in sql_mode=ORACLE, and COMMIT and ROLLBACK are sent as statements.
 */
package com.ralnelix.simpler.standin;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactory;
import io.r2dbc.spi.ConnectionFactoryOptions;
import io.r2dbc.spi.ConnectionFactoryProvider;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Statement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Map;

import org.mariadb.r2dbc.MariadbConnectionConfiguration;
import org.mariadb.r2dbc.MariadbConnectionFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static io.r2dbc.spi.ConnectionFactoryOptions.DATABASE;
import static io.r2dbc.spi.ConnectionFactoryOptions.DRIVER;
import static io.r2dbc.spi.ConnectionFactoryOptions.HOST;
import static io.r2dbc.spi.ConnectionFactoryOptions.PASSWORD;
import static io.r2dbc.spi.ConnectionFactoryOptions.PORT;
import static io.r2dbc.spi.ConnectionFactoryOptions.USER;

public class OracleStandinConnectionFactoryProvider implements ConnectionFactoryProvider {

    public static final String DRIVER_NAME = "oracle";

    @Override
    public ConnectionFactory create(ConnectionFactoryOptions options) {
        Object port = options.getValue(PORT);
        Object password = options.getValue(PASSWORD);
        MariadbConnectionConfiguration configuration = MariadbConnectionConfiguration.builder()
                .host((String) options.getRequiredValue(HOST))
                .port(port == null ? 3306 : Integer.parseInt(port.toString()))
                .username((String) options.getRequiredValue(USER))
                .password(password == null ? null : password.toString())
                .database((String) options.getValue(DATABASE))
                .sessionVariables(Map.of("sql_mode", "ORACLE"))
                .build();
        ConnectionFactory mariadb = new MariadbConnectionFactory(configuration);
        return proxy(ConnectionFactory.class, mariadb, (target, name, args) ->
                "create".equals(name) ? Mono.from(mariadb.create()).map(OracleStandinConnectionFactoryProvider::connection) : null);
    }

    // In sql_mode=ORACLE, the driver's BEGIN opens a PL/SQL block: a transaction starts with START TRANSACTION.
    // The driver sends COMMIT or ROLLBACK only when it has seen the transaction at call time: they are sent here as such.
    private static Connection connection(Connection connection) {
        return proxy(Connection.class, connection, (target, name, args) -> switch (name) {
            case "createStatement" -> statement(connection.createStatement((String) args[0]));
            case "beginTransaction" -> execute(connection, "START TRANSACTION");
            case "commitTransaction" -> execute(connection, "COMMIT");
            case "rollbackTransaction" -> execute(connection, "ROLLBACK");
            default -> null;
        });
    }

    private static Mono<Void> execute(Connection connection, String sql) {
        return Flux.defer(() -> connection.createStatement(sql).execute()).flatMap(Result::getRowsUpdated).then();
    }

    private static Statement statement(Statement statement) {
        Statement[] self = new Statement[1];
        self[0] = proxy(Statement.class, statement, (target, name, args) -> {
            if ("bind".equals(name) && args[1] instanceof Timestamp timestamp) {
                if (args[0] instanceof Integer index) statement.bind(index, timestamp.toLocalDateTime());
                else statement.bind((String) args[0], timestamp.toLocalDateTime());
                return self[0];
            }
            if ("bindNull".equals(name) && args[1] == Object.class) {
                if (args[0] instanceof Integer index) statement.bindNull(index, String.class);
                else statement.bindNull((String) args[0], String.class);
                return self[0];
            }
            return null;
        });
        return self[0];
    }

    /** A call that the handler answers with null goes on to the target; a call that returns the target returns the proxy. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, T target, Handler handler) {
        Object[] self = new Object[1];
        self[0] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            Object answer = handler.handle(target, method.getName(), args);
            if (answer != null) return answer;
            try {
                Object result = method.invoke(target, args);
                return result == target ? self[0] : result;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        });
        return (T) self[0];
    }

    private interface Handler {
        Object handle(Object target, String methodName, Object[] args);
    }

    @Override
    public boolean supports(ConnectionFactoryOptions options) {
        return DRIVER_NAME.equals(options.getValue(DRIVER));
    }

    @Override
    public String getDriver() {
        return DRIVER_NAME;
    }
}
