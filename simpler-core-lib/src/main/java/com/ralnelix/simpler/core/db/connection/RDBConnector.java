/*
 * Holds the process-wide R2DBC connection pool and database vendor in static state, read by the
 * rest of the library through getPool and getVendor. The state is built once from configuration.
 * create validates the vendor first, then builds the singleton and its pool. Later create calls
 * only log an error until destroy disposes the pool and clears the state. Both getters throw
 * RDBConnectorNotInitialized while no pool exists, so create must run at startup before any
 * database access.
 */
package com.ralnelix.simpler.core.db.connection;

import com.ralnelix.simpler.core.db.exceptions.InvalidRDBVendor;
import com.ralnelix.simpler.core.db.exceptions.RDBConnectorNotInitialized;

import io.r2dbc.pool.ConnectionPool;
import io.r2dbc.pool.ConnectionPoolConfiguration;
import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactory;
import io.r2dbc.spi.ConnectionFactoryOptions;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.r2dbc.spi.ConnectionFactoryOptions.CONNECT_TIMEOUT;
import static io.r2dbc.spi.ConnectionFactoryOptions.DATABASE;
import static io.r2dbc.spi.ConnectionFactoryOptions.DRIVER;
import static io.r2dbc.spi.ConnectionFactoryOptions.HOST;
import static io.r2dbc.spi.ConnectionFactoryOptions.PASSWORD;
import static io.r2dbc.spi.ConnectionFactoryOptions.PORT;
import static io.r2dbc.spi.ConnectionFactoryOptions.PROTOCOL;
import static io.r2dbc.spi.ConnectionFactoryOptions.USER;

public class RDBConnector {

    private static final Logger log = LoggerFactory.getLogger(RDBConnector.class);

    /**
     * Each key is both the configuration value accepted by from and the protocol name handed to
     * the pool.
     */
    public static enum Vendor {
        ORACLE("oracle"),
        MYSQL("mysql"),
        POSTGRESQL("postgresql");
        private final String key;

        Vendor(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Matching is exact and case-sensitive, so "MySQL" or null fails with InvalidRDBVendor
         * rather than falling back.
         */
        public static Vendor from(String vendor) throws InvalidRDBVendor {
            if (Vendor.ORACLE.getKey().equals(vendor)) return Vendor.ORACLE;
            else if (Vendor.MYSQL.getKey().equals(vendor)) return Vendor.MYSQL;
            else if (Vendor.POSTGRESQL.getKey().equals(vendor)) return Vendor.POSTGRESQL;
            throw new InvalidRDBVendor(vendor);
        }

        public static List<String> toList(){
            return Arrays.stream(Vendor.values()).map(Vendor::getKey).toList();
        }
    }

    /**
     * create checks only instance for null, while the initialization check looks at
     * connectionPool; destroy clears both.
     */
    private static RDBConnector instance = null;
    private final RConnectionConfig connectionConfig;
    private static ConnectionPool connectionPool;
    private static Vendor vendor;

    private RDBConnector(RConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    /**
     * Reads the rql.rdbc.* keys. A missing or non-numeric port or pool-size makes Integer.parseInt
     * throw NumberFormatException. The boolean argument is fixed to false.
     */
    public static void create(Map<String, String> applicationProperties) throws InvalidRDBVendor {
        RDBConnector.create(new RConnectionConfig(
                applicationProperties.get("rql.rdbc.vendor"),
                applicationProperties.get("rql.rdbc.host"),
                Integer.parseInt(applicationProperties.get("rql.rdbc.port")),
                applicationProperties.get("rql.rdbc.username"),
                applicationProperties.get("rql.rdbc.password"),
                applicationProperties.get("rql.rdbc.db-schema"),
                false,
                Integer.parseInt(applicationProperties.get("rql.rdbc.pool-size"))
        ));
    }

    public static void create(RConnectionConfig connectionConfig) throws InvalidRDBVendor {
        if (instance == null) {
            log.info("Creating RDBConnector with below configuration...");
            log.info(connectionConfig.toString());
            // The vendor is validated before any field is assigned, so an unknown vendor leaves
            // the connector uninitialized and create can be retried.
            vendor = Vendor.from(connectionConfig.getVendor());
            instance = new RDBConnector(connectionConfig);
            connectionPool = instance.createConnectionPool();
            log.info("RDBConnector is created successfully");
        } else {
            // The first configuration stays in effect and the new one is ignored.
            log.error("RDBConnector is already initialized, call made again to create this instance!");
        }
    }

    /**
     * Returns true or throws; the connector counts as initialized only while a pool exists.
     */
    private static boolean checkIsInitialized() throws RDBConnectorNotInitialized {
        if (connectionPool == null) {
            throw new RDBConnectorNotInitialized();
        }
        return true;
    }

    public static ConnectionPool getPool() throws RDBConnectorNotInitialized {
        if (checkIsInitialized()) {
            return connectionPool;
        }
        return null;
    }

    public static Vendor getVendor() throws RDBConnectorNotInitialized {
        if (checkIsInitialized()) {
            return vendor;
        }
        return null;
    }

    private ConnectionPool createConnectionPool() {
        // The pool driver wraps the driver named by PROTOCOL, which is the vendor key such as
        // postgresql. Connecting gives up after 5 seconds.
        ConnectionFactory connectionFactory = ConnectionFactories.get(ConnectionFactoryOptions.builder()
                .option(DRIVER, "pool") // Always pool
                .option(PROTOCOL, connectionConfig.getVendor())
                .option(HOST, connectionConfig.getHost())
                .option(PORT, connectionConfig.getPort())
                .option(USER, connectionConfig.getUserName())
                .option(PASSWORD, connectionConfig.getPassword())
                .option(DATABASE, connectionConfig.getDbSchema())
                .option(CONNECT_TIMEOUT, Duration.ofMillis(5000))
                .build());
        // Sizes are capped: poolSize 30 gives initial 5 and max 20, and poolSize 3 gives initial 3
        // and max 3. Connections idle longer than one second are evicted.
        ConnectionPoolConfiguration configuration = ConnectionPoolConfiguration.builder(connectionFactory)
                .maxIdleTime(Duration.ofMillis(1000))
                .initialSize(Math.min(5, connectionConfig.getPoolSize()))
                .maxSize(Math.min(connectionConfig.getPoolSize(), 20))
                .build();
        return new ConnectionPool(configuration);
    }

    /**
     * Does nothing when no pool exists. Otherwise it disposes the pool and clears pool and
     * instance, so a later create can build a fresh connector.
     */
    public static void destroy() {
        if (RDBConnector.connectionPool != null) {
            log.info("Disposing RDBConnector ConnectionPool");
            RDBConnector.connectionPool.dispose();
            RDBConnector.connectionPool = null;
            instance = null;
            log.info("RDBConnector ConnectionPool disposed successfully!");
        }
    }
}
