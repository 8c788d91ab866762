/*
 * Performs one Docker action (start, stop, status or logs) on a component's container through the
 * docker command line, run from the home directory. run checks the request, derives the container
 * and image names from the ids, and dispatches on the action. Every step appends to one shared
 * log. That log holds plain output lines and, for status, one ordered map. Failures inside the
 * dispatch become an "Error:" line, and the log is returned instead of an exception being thrown.
 */
package com.ralnelix.simpler.deployer;

import com.ralnelix.simpler.plugins.RCommandPrompt;
import com.ralnelix.simpler.plugins.RFiles;
import com.ralnelix.simpler.plugins.RJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentRunner {

    /**
     * The element type is Object because containerStatus adds a map alongside the text lines.
     */
    private final List<Object> log = new ArrayList<>();
    private List<Object> logAbortMessage(String errorMessage) {
        log.add("Error: " + errorMessage);

        return log;
    }
    private void shutdown(String containerId) {
        log.add("Shutting down the component");

        RCommandPrompt cmd = new RCommandPrompt(RFiles.getHomeDirectoryPath());
        cmd.execCommand(List.of("docker", "stop", containerId));

        log.addAll(cmd.getOutput());
        log.add("Successfully executed, monitor the logs to get more information");
    }

    private void startup(String containerId) {
        log.add("Starting up the component");

        RCommandPrompt cmd = new RCommandPrompt(RFiles.getHomeDirectoryPath());
        cmd.execCommand(List.of("docker", "start", containerId));

        log.addAll(cmd.getOutput());
        log.add("Successfully executed, monitor the logs to get more information");
    }

    /**
     * Each line of the container listing is one JSON object. Only the line whose image equals
     * imageId is kept, and if several containers use that image the last one wins. The first line
     * of the stats output is then merged in, so the status comes from two commands.
     */
    private void containerStatus(String containerId, String imageId) {
        Map<String, Object> status = new HashMap<>();
        RCommandPrompt cmd = new RCommandPrompt(RFiles.getHomeDirectoryPath());
        try {
            cmd.execCommand(List.of("docker", "container", "ls", "-a", "--format",
                    "{\"image\":\"{{.Image}}\",\"createOn\":\"{{.CreatedAt}}\",\"status\":\"{{.Status}}\",\"port\":\"{{.Ports}}\"}"));
            List<String> resp = cmd.getOutput();
            resp.forEach((output) -> {
                Map<String, Object> map = RJson.convertToMap(output);
                if(imageId.equals(map.get("image"))) {
                    status.putAll(map);
                }
            });


            cmd.runCommand(List.of("docker", "stats", "--no-stream", containerId
                    , "--format", "{\"cpuPercentage\":\"{{.CPUPerc}}\",\"memoryUsage\":\"{{.MemUsage}}\", \"networkInformation\":\"{{.NetIO}}\",\"blockInformation\":\"{{.BlockIO}}\", \"pid\":\"{{.PIDs}}\"}"), false);
            if(cmd.getOutput() != null && cmd.getOutput().size() > 0) {
                String jsonString = cmd.getOutput().get(0);
                Map<String, Object> map = RJson.convertToMap(jsonString);
                if(map.size() > 0) {
                    status.putAll(map);
                }
            }


        } catch(Exception ex) {

            // the command's own answer (such as no such container) says more than the parse error it led to
            throw new RuntimeException(cmd.getOutput().isEmpty() ? ex.getMessage() : String.join("\n", cmd.getOutput()), ex);
        }

        // The internal image key and the pid key are dropped. The rest is copied in a fixed
        // display order, keys that are absent are skipped, and nothing is logged when neither
        // command matched.
        if(status.size() > 0) {
            status.remove("image");
            status.remove("pid");
            //For maintaining the order, LinkedHashMap is used
            Map<String, Object> orderedStatus = new LinkedHashMap<>();
            if(status.containsKey("status")) {
                orderedStatus.put("status", status.get("status"));
            }
            if(status.containsKey("memoryUsage")) {
                orderedStatus.put("memoryUsage", status.get("memoryUsage"));
            }

            if(status.containsKey("cpuPercentage")) {
                orderedStatus.put("cpuPercentage", status.get("cpuPercentage"));
            }
            if(status.containsKey("networkInformation")) {
                orderedStatus.put("networkInformation", status.get("networkInformation"));
            }

            if(status.containsKey("blockInformation")) {
                orderedStatus.put("blockInformation", status.get("blockInformation"));
            }

            if(status.containsKey("port")) {
                orderedStatus.put("port", status.get("port"));
            }

            if(status.containsKey("createOn")) {
                orderedStatus.put("createOn", status.get("createOn"));
            }
            log.add(orderedStatus);
        }
    }

    private void getLogs(String containerId) {
        RCommandPrompt cmd = new RCommandPrompt(RFiles.getHomeDirectoryPath());
        // Only the last 200 lines of the container's log are returned.
        cmd.runCommand(List.of("docker", "logs", "--tail", "200", containerId), false);
        log.addAll(cmd.getOutput());
    }

    public List<Object> run(Map<String, Object> request) {
        // The missing-field check runs outside the try, so the caller gets an exception rather
        // than a log. Non-String values fail inside the try at the casts and are logged as an
        // error.
        if (request.get("projectId") == null || request.get("environmentId") == null || request.get("componentId") == null
               || request.get("componentType") == null || request.get("action") == null) {
            throw new RuntimeException("projectId, environmentId, componentId, componentType, action are mandatory to run the component");
        }
        try {
            String projectId = (String) request.get("projectId");
            String environmentId = (String) request.get("environmentId");
            String componentId = (String) request.get("componentId");
            String componentType = (String) request.get("componentType");
            String action = (String) request.get("action");
            // Type "apiRouter", project "P1", environment "E1" and component "C7" give
            // "container-apirouter-p1-e1-c7" and "image-apirouter-c7". These match the names
            // APIRouterBuilder uses when it builds.
            String containerId = ("container-" + componentType + "-" + projectId + "-" + environmentId + "-" + componentId).toLowerCase();
            String imageId = ("image-" + componentType + "-" + componentId).toLowerCase();
            if ("startup".equals(action)) {
                startup(containerId);
            } else if("shutdown".equals(action)) {
                shutdown(containerId);
            } else if("status".equals(action)) {
                containerStatus(containerId, imageId);
            } else if("log".equals(action)) {
                getLogs(containerId);
            } else {
                throw new RuntimeException("Only startup/shutdown/status/log are valid action types!");
            }

        } catch(Exception ex) {
            return logAbortMessage(ex.getMessage());
        }
        return log;
    }
}
