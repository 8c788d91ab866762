/*
 * Starts the server: it loads configuration from the config folder under the working directory,
 * sets up the database connection and entity registry, and only then launches Spring WebFlux. It
 * also declares the route table that maps the RQL, API and download paths onto RQLRouter handlers,
 * and a CORS filter applied to every path.
 */
package com.ralnelix.simpler.server;

import com.ralnelix.simpler.core.db.connection.RDBConnector;
import com.ralnelix.simpler.core.rql.REntityConfig;
import com.ralnelix.simpler.core.rql.RQLManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.r2dbc.R2dbcAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsWebFilter;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.web.reactive.function.server.RequestPredicates.GET;
import static org.springframework.web.reactive.function.server.RequestPredicates.POST;
import static org.springframework.web.reactive.function.server.RequestPredicates.accept;

/**
 * R2DBC auto-configuration is excluded, so Spring Boot does not create its own R2DBC connection
 * factory from properties.
 */
@SpringBootApplication(exclude = {R2dbcAutoConfiguration.class})
@EnableWebFlux
public class SimplerServer {

    // Holds the parsed config.json; RQLRouter.routeEntityConfigs reads its "name" entry, so it
    // must be set before requests arrive.
    public static Map<String, Object> containerConfigs;

    public static void main(String[] args) throws Exception {
        // Configuration is resolved relative to the process working directory, e.g. running from
        // /srv/app reads /srv/app/config.
        String baseDirPath = System.getProperty("user.dir");
        // Every load step below runs before SpringApplication.run, so a missing or unreadable file
        // throws from main and the web server never starts; the entity map is read before
        // RQLManager.initialize receives it.
        String containerConfigPath = baseDirPath + "/config";

        //read database config
        Map<String, String> containerProperties = RServerUtils.readPropertiesFile(containerConfigPath);

        //init db connection
        RDBConnector.create(containerProperties);

        //get entity configs
        Map<String, REntityConfig> entityMap = RServerUtils.getEntityConfigsFromRQLSchemaFiles(containerConfigPath);

        //read config.json
        containerConfigs = RServerUtils.getAppConfigs(containerConfigPath);

        //initialize RQL manager with entity configs
        RQLManager.initialize(entityMap);

        //start server instance
        SpringApplication.run(SimplerServer.class,args);
    }

    @Bean
    public RouterFunction<ServerResponse> route(RQLRouter rqlRouter) {

        // Each route also matches on an Accept header that admits application/json, the download
        // route included even though it responds with an octet stream; /rql/config is a POST
        // although its handler never reads the body.
        return RouterFunctions.route(
                        POST("/rql/query")
                                .and(accept(APPLICATION_JSON)),
                        rqlRouter::routeQuery
                )
                .andRoute(
                        POST("/rql/save")
                                .and(accept(APPLICATION_JSON)),
                        rqlRouter::routeSave
                )
                .andRoute(
                        POST("/rql/config")
                                .and(accept(APPLICATION_JSON)),
                        rqlRouter::routeEntityConfigs
                )
                //accepts json request
                .andRoute(
                        POST("/api/{entity}")
                                .and(accept(APPLICATION_JSON)),
                        rqlRouter::routeAPI
                )
                .andRoute(
                        GET("/download/{entity}")
                                .and(accept(APPLICATION_JSON)),
                        rqlRouter::routeDownload
                );

    }

    @Bean
    public CorsWebFilter corsWebFilter() {

        // Any origin may call GET and POST with any header, and browsers may cache the preflight
        // result for 3600 seconds.
        final CorsConfiguration corsConfig = new CorsConfiguration();
        corsConfig.setAllowedOrigins(Collections.singletonList("*"));
        corsConfig.setMaxAge(3600L);
        corsConfig.setAllowedMethods(Arrays.asList("GET", "POST"));
        corsConfig.addAllowedHeader("*");

        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", corsConfig);

        return new CorsWebFilter(source);
    }
}
