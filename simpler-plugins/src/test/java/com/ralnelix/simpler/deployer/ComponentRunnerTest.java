package com.ralnelix.simpler.deployer;

import com.ralnelix.simpler.plugins.RCommandPrompt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ComponentRunner through the Docker stand-in, which the pom puts first on PATH. */
class ComponentRunnerTest {

    /**
     * One container serves all tests. It is named the way ComponentRunner derives it: lowercased
     * componentType, projectId, environmentId and componentId, here dcMaster, P1, E1, C1.
     */
    @BeforeAll
    static void createContainer(@TempDir Path context) throws Exception {
        Files.writeString(context.resolve("Dockerfile"), "FROM eclipse-temurin:17-jre\n");
        RCommandPrompt cmd = new RCommandPrompt(context.toString());
        // Removal fails when no container exists yet, so it must not throw.
        cmd.runCommand(List.of("docker", "rm", "-f", "container-dcmaster-p1-e1-c1"), false);
        cmd.execCommand(List.of("docker", "build", "-t", "image-dcmaster-c1", "."));
        cmd.execCommand(List.of("docker", "run", "-d", "--name", "container-dcmaster-p1-e1-c1", "-p", "8181:8181", "image-dcmaster-c1"));
    }

    private static List<Object> run(String action) {
        return new ComponentRunner().run(new HashMap<>(Map.of("projectId", "P1", "environmentId", "E1", "componentId", "C1",
                "componentType", "dcMaster", "action", action)));
    }

    @Test
    void actionsStartStopReportAndShowTheLog() {
        // Shutdown comes first so that the status call after it reads Exited (0). The steps in
        // this test depend on that order.
        assertTrue(run("shutdown").contains("Successfully executed, monitor the logs to get more information"));
        Map<?, ?> status = (Map<?, ?>) run("status").get(0);
        // Key order is asserted, so the status map must keep insertion order.
        assertEquals(List.of("status", "memoryUsage", "cpuPercentage", "networkInformation", "blockInformation", "port", "createOn"),
                List.copyOf(status.keySet()));
        assertEquals("Exited (0)", status.get("status"));
        assertEquals("0.0.0.0:8181->8181/tcp", status.get("port"));

        run("startup");
        assertEquals("Up", ((Map<?, ?>) run("status").get(0)).get("status"));
        List<Object> log = run("log");
        assertTrue(log.get(log.size() - 1).toString().endsWith("started"), log.toString());
    }

    @Test
    void wrongActionsAndMissingFieldsAreErrors() {
        assertEquals(List.of("Error: Only startup/shutdown/status/log are valid action types!"), run("restart"));
        String unknown = new ComponentRunner().run(new HashMap<>(Map.of("projectId", "P9", "environmentId", "E1",
                "componentId", "C1", "componentType", "dcMaster", "action", "startup"))).toString();
        // An unknown container is reported in the result, not thrown.
        assertTrue(unknown.contains("No such container: container-dcmaster-p9-e1-c1"), unknown);
        // Missing environmentId, componentId and componentType throw instead.
        assertThrows(RuntimeException.class, () -> new ComponentRunner().run(Map.of("projectId", "P1", "action", "status")));
    }
}
