/*
 * Checks the deployer's HTTP routes without starting a server. The client is bound directly to the
 * router function that SimplerDeployer.route() builds. Each check posts JSON and reads fields from
 * the JSON reply. A well-formed request with an unsupported action still answers success, with the
 * runner's message as the first data element.
 */
package com.ralnelix.simpler.deployer;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

/** The deployer's routes as SimplerDeployer joins them. */
class SimplerDeployerTest {

    private final WebTestClient client = WebTestClient.bindToRouterFunction(new SimplerDeployer().route()).build();

    /**
     * Posts the body as JSON and requires HTTP 200, so a route that fails is still expected to
     * answer 200 and report the failure in its status field.
     */
    private WebTestClient.BodyContentSpec post(String path, String body) {
        return client.post().uri(path).header("Content-Type", "application/json").bodyValue(body)
                .exchange().expectStatus().isOk().expectBody();
    }

    @Test
    void routesAnswerWithTheRunnersResultOrTheirError() {
        post("/component", "{\"projectId\": \"P\", \"environmentId\": \"E\", \"componentId\": \"C\", \"componentType\": \"dcMaster\", \"action\": \"restart\"}")
                .jsonPath("$.status").isEqualTo("success")
                .jsonPath("$.data[0]").isEqualTo("Error: Only startup/shutdown/status/log are valid action types!");
        // A body with only projectId gets status error. /component and /deploy each name their own
        // list of mandatory fields.
        post("/component", "{\"projectId\": \"P\"}").jsonPath("$.status").isEqualTo("error")
                .jsonPath("$.message").isEqualTo("projectId, environmentId, componentId, componentType, action are mandatory to run the component");
        post("/deploy", "{\"projectId\": \"P\"}").jsonPath("$.status").isEqualTo("error")
                .jsonPath("$.message").isEqualTo("projectId, environmentId, componentId are mandatory to process deployment");
    }
}
