package com.ralnelix.simpler.deployer;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.BodyExtractors;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import static org.springframework.web.reactive.function.server.RequestPredicates.POST;

/**
 * HTTP entry point of the deployer: POST /deploy and POST /component each take a JSON object body
 * and answer through APIWebResponse, on success or on error.
 */
@SpringBootApplication
@EnableWebFlux
public class SimplerDeployer {

    public static void main(String[] args) throws Exception {
        // The config is read from config/application.properties under the directory the JVM was
        // started in. If that file is missing, main throws before Spring starts.
        String configFilePath = System.getProperty("user.dir") + "/config/application.properties";

        //read deployer config
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(configFilePath)) {
            properties.load(fis);
        }
        Map<String, String> applicationProps = new HashMap<>();
        properties.stringPropertyNames().forEach(key -> applicationProps.put(key, properties.getProperty(key)));
        // RConfig is filled before SpringApplication.run, so anything created during startup can
        // already read the settings.
        RConfig.initialize(applicationProps);

        //start deployer instance
        SpringApplication.run(SimplerDeployer.class, args);
    }

    @Bean
    public RouterFunction<ServerResponse> route() {
        // A new DeploymentManager or ComponentRunner is made for each request, so concurrent
        // requests share no instance state.
        return RouterFunctions.route(POST("/deploy"),
                        request -> respond(request, body -> () -> new DeploymentManager().startDeployment(body)))
                .andRoute(POST("/component"),
                        request -> respond(request, body -> () -> new ComponentRunner().run(body)));
    }

    // deployments run maven and docker: they run off the event loop
    private Mono<ServerResponse> respond(ServerRequest request, Function<Map<String, Object>, Callable<Object>> action) {
        // Any failure, including a body that is not a JSON object, reaches onErrorResume and
        // becomes an error response instead of a propagated error.
        return request.body(BodyExtractors.toMono(new ParameterizedTypeReference<Map<String, Object>>() {
                }))
                .flatMap(body -> Mono.fromCallable(action.apply(body)).subscribeOn(Schedulers.boundedElastic()))
                .flatMap(APIWebResponse::getServerSuccessResponseForAPI)
                .onErrorResume(APIWebResponse::getServerErrorResponseForAPI);
    }
}
