/*
 * Runs the deployment of one component. startDeployment loads the project and environment rows
 * through "/rql/query" posts and sets a temporary project folder. It then fetches the project's
 * network script and keeps only the components of this environment that carry this deployer's
 * token. processNetworkConfig picks the requested component from those and hands it to the builder
 * for its type. The ids and folder set in startDeployment are instance state read by the other two
 * public methods, so they depend on it running first. The temporary project folder is deleted
 * whether the deployment succeeds or fails.
 */
package com.ralnelix.simpler.deployer;

import com.ralnelix.simpler.plugins.RCollections;
import com.ralnelix.simpler.plugins.RFiles;
import com.ralnelix.simpler.plugins.RJson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeploymentManager {
    private final List<String> log = new ArrayList<>();
    private Map<String, Object> project;
    private Map<String, Object> environment;
    private String environmentId;
    private String componentId;
    private String projectFolder;

    /**
     * Only the first row is used when a query returns several.
     */
    private Map<String, Object> getRow(Map<String, Object> resp) {
        List<Map<String, Object>> rows = RCollections.toList(resp.get("rows"));
        if(rows.size() == 0) {
            throw new RuntimeException("No such row found");
        }
        return RCollections.toMap(rows.get(0));
    }

    private List<String> logAbortMessage(String errorMessage) {
        log.add("Error: " + errorMessage);
        log.add("Deployment Aborted");
        return log;
    }

    /**
     * The builder reports failure through abort lines in its returned log rather than by throwing,
     * so those lines are merged here and checked later in startDeployment.
     */
    private void deployAPIRouter(Map<String, Object> component, List<Map<String, Object>> networkConfig) {
        APIRouterBuilder apiRouterBuilder = new APIRouterBuilder(projectFolder, project, environment, component, networkConfig);
        List<String> apiRouterLog = apiRouterBuilder.buildJar();
        log.addAll(apiRouterLog);
    }

    private void deployDCMaster(Map<String, Object> component, List<Map<String, Object>> networkConfig) {
        DCMasterBuilder dcMasterBuilder = new DCMasterBuilder(projectFolder, project, environment, component, networkConfig);
        List<String> simplerServerLog = dcMasterBuilder.buildJar();
        log.addAll(simplerServerLog);
    }

    public void processNetworkConfig(List<Map<String, Object>> networkConfig) {
        // The list passed in is already filtered to this deployer's token. A component assigned to
        // a different token is therefore reported as not found.
        Map<String, Object> component = networkConfig.stream().filter(r -> componentId.equals(r.get("id")))
                .findFirst().orElseThrow(() -> new RuntimeException("No component is found with id " + componentId));

        if (!Files.exists(Path.of(projectFolder))) {
            new File(projectFolder).mkdirs();
        }

        log.add("Project folder initialized at " + projectFolder);

        String componentType = (String) component.get("type");

        // A component without a type throws a NullPointerException here, which startDeployment
        // catches and logs as an abort.
        if(componentType.equals("apiRouter")) {
            deployAPIRouter(component, networkConfig);
        } else if(componentType.equals("dcMaster")) {
            deployDCMaster(component, networkConfig);
        } else  {
            throw new RuntimeException("Only apiRouter, dcMaster are supported for auto deployment at this moment");
        }
    }
    /**
     * The network script is JSON that maps each environment id to a list of component definitions.
     * For example, {"E1":[{"id":"C7","type":"apiRouter","deployerToken":"t1"}]} with environment
     * "E1" and token "t1" returns the one C7 entry. Because the result is filtered by token,
     * APIRouterBuilder can resolve child ids only among components of this same deployer.
     */
    public List<Map<String, Object>> getNetworkConfig(String projectId, String deployerToken) {
        Map<String, Object> networkResp = RUtils.webPost("/rql/query",
                Map.of("entity", "deploymentNetwork", "columns", Map.of("networkScript", true, "projectId", true),
                        "filters", Map.of("projectId", projectId)));
        if ("error".equals(networkResp.get("status"))) {
            throw new RuntimeException((String) networkResp.get("message"));
        }

        if (RCollections.toList(networkResp.get("rows")).size() == 0) {
            throw new RuntimeException("No networkScript is found for" + projectId);
        }

        String networkScript = (String)RCollections.toMap(RCollections.toList(networkResp.get("rows")).get(0)).get("networkScript");
        if (networkScript == null || networkScript.trim().length() == 0) {
            throw new RuntimeException("No networkScript is found for" + projectId);
        }

        Map<String, Object> networkConfig = RJson.convertToMap(networkScript);

        if(!networkConfig.containsKey(environmentId)) {
            throw new RuntimeException("No network is defined for environment " + environmentId);
        }

        List<Map<String, Object>>  envNetworkConfig = RCollections.toList(networkConfig.get(environmentId));
        if(envNetworkConfig.size() == 0) {
            throw new RuntimeException("Invalid network is defined for environment " + environmentId);
        }

        List<Map<String, Object>> deployNetworkConfig = envNetworkConfig.stream()
                .filter((env) -> env.get("deployerToken") != null && deployerToken.equals(env.get("deployerToken")))
                .toList();
        if(deployNetworkConfig.size() == 0) {
            throw new RuntimeException("No network components are assigned to this deployer ");
        }
        return deployNetworkConfig;
    }
    /**
     * Steps that fail before the try throw to the caller; anything failing inside the try is
     * logged as an abort and the log is returned.
     */
    public List<String> startDeployment(Map<String, Object> request) {
        if (request.get("projectId") == null || request.get("environmentId") == null || request.get("componentId") == null) {
            throw new RuntimeException("projectId, environmentId, componentId are mandatory to process deployment");
        }
        String projectId = (String) request.get("projectId");
        environmentId = (String) request.get("environmentId");
        componentId = (String) request.get("componentId");
        String deployerToken = RConfig.getApplicationProp("deployer.token");

        log.add("************ Deployment Initiated ************");

        try {
            log.add("Retrieving the project information");
            Map<String, Object> projectResp = RUtils.webPost("/rql/query",
                    Map.of("entity", "project", "columns", Map.of("projectName", true, "userId", true, "id", true),
                            "filters", Map.of("id", projectId)));
            if ("error".equals(projectResp.get("status"))) {
                // These early returns happen before any folder exists, so nothing needs deleting.
                return logAbortMessage((String) projectResp.get("message"));
            }

            project = getRow(projectResp);
            log.add("Found project info for " + project.get("projectName"));

            log.add("Retrieving the environment information");
            Map<String, Object> environmentResp = RUtils.webPost("/rql/query",
                    Map.of("entity", "environment", "columns", Map.of("environmentName", true, "id", true, "projectId", true),
                            "filters", Map.of("id", environmentId, "projectId", projectId)));
            if ("error".equals(environmentResp.get("status"))) {
                return logAbortMessage((String) environmentResp.get("message"));
            }

            environment = getRow(environmentResp);
            log.add("Found environment info for " + environment.get("environmentName"));

            // For example, project "P1" and environment "E1" give "<temp>/Project-P1/Env-E1".
            projectFolder = Paths.get(RFiles.getTempDirectory(), "Project-" + projectId, "Env-" + environmentId).toString();

            log.add("Retrieving the network script");
            processNetworkConfig(getNetworkConfig(projectId,deployerToken));
            // Builders signal failure by adding "Deployment Aborted" to their logs rather than by
            // throwing, so the merged log is searched to decide whether to report success.
            boolean deploymentAborted = log.stream().anyMatch((f) -> f.contains("Deployment Aborted"));

            // The whole Project folder is removed, including any other environment folders beneath
            // it.
            RFiles.deleteFolderRecursively(Paths.get(RFiles.getTempDirectory(), "Project-" + projectId));

            if(!deploymentAborted) {
                log.add("Deployment Successfully Completed");
            }

        } catch (Exception e) {
            RFiles.deleteFolderRecursively(Paths.get(RFiles.getTempDirectory(), "Project-" + projectId));
            return logAbortMessage(e.getMessage());
        }
        return log;
    }
}
