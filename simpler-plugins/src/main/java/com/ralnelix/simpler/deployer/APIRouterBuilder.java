/*
 * Prepares a deployable API router for one network component and runs its Docker build. The
 * constructor swaps the component's child ids for their full network definitions. buildJar then
 * fills a router folder in a fixed order. It writes config.json, builds the gateway jar from a
 * pulled or cloned git repository with Maven, and derives application.yml from a sample file in
 * that repository, with one route per child. Last, it copies the repository's Dockerfile, fills a
 * build script and runs it. Every step appends to one shared log. Any failure is turned into abort
 * lines in that log, and buildJar returns the log instead of throwing.
 */
package com.ralnelix.simpler.deployer;

import com.ralnelix.simpler.plugins.RCollections;
import com.ralnelix.simpler.plugins.RCommandPrompt;
import com.ralnelix.simpler.plugins.RFiles;
import com.ralnelix.simpler.plugins.RGit;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class APIRouterBuilder {

    private final String routerFolder;
    private final Map<String, Object> project;
    private final Map<String, Object> environment;
    private final Map<String, Object> component;
    private final List<String> log = new ArrayList<>();

    private List<String> logAbortMessage(String errorMessage) {
        log.add("Error: " + errorMessage);
        log.add("Deployment Aborted");
        return log;
    }

    /**
     * The router folder is the project folder plus "ApiRouter-" and the component id. For example,
     * "/tmp/Project-P1/Env-E1" and id "C7" give "/tmp/Project-P1/Env-E1/ApiRouter-C7".
     */
    public APIRouterBuilder(String projectFolder, Map<String, Object> project, Map<String, Object> environment, Map<String, Object> component, List<Map<String, Object>> networkConfig) {
        this.routerFolder = Paths.get(projectFolder, "ApiRouter-" + component.get("id")).toString();
        this.project = project;
        this.environment = environment;
        // The caller's component map is stored as given, so the rewrite of children below also
        // changes the caller's map. Ids with no matching entry in networkConfig are dropped by the
        // null filter. A component with no children entry throws a NullPointerException here.
        this.component = component;
        // Replace the child ids with their full network component definitions
        this.component.put("children", ((List<Object>)this.component.get("children"))
                .stream().map(childId -> networkConfig.stream().filter(r -> childId.equals(r.get("id"))).findFirst().orElse(null))
                .filter(Objects::nonNull)
                .toList());
    }
    /**
     * The sample is read from the gateway repository. This means buildApiGatewayJar must already
     * have pulled or cloned it, or the file read fails.
     */
    private void buildApplicationYML(String apiGatewayRepoPath, String configFolderPath) {
        log.add("Preparing application.yml at" + configFolderPath);
        Yaml yaml = new Yaml();
        String gatewaySampleFilePath = RFiles.joinPaths(apiGatewayRepoPath, "assets", "simpler-api-gateway-application-sample.yml");
        Map<String, Object> yamlMap;

        try (InputStreamReader inputStream = new InputStreamReader(new FileInputStream(gatewaySampleFilePath))) {
            yamlMap = yaml.load(inputStream);
        } catch (Exception e) {
            throw new RuntimeException("Error reading sample gateway yml file, " + e.getMessage());
        }

        // SnakeYAML's load returns null for an empty document; a missing file has already failed
        // inside the try above.
        if (yamlMap == null)
            throw new RuntimeException("Error reading sample gateway yml file, No such file found at " + gatewaySampleFilePath);

        // The port is parsed into a BigInteger so it is dumped as a plain YAML number, not a
        // quoted string. Both "8080" and 8080 become 8080, and a non-numeric port throws
        // NumberFormatException.
        RCollections.toMap(yamlMap.get("server")).put("port", new BigInteger(String.valueOf(component.get("port"))));
        RCollections.toMap(RCollections.toMap(yamlMap.get("spring")).get("application")).put("name", component.get("name"));

        // The sample must provide spring.cloud.gateway.routes; each child below adds one route to
        // that list.
        List<Map<String, Object>> routes = RCollections.toList(RCollections.toMap(RCollections.toMap(RCollections.toMap(yamlMap.get("spring")).get("cloud")).get("gateway")).get("routes"));

        for (Map<String, Object> container : (List<Map<String, Object>>) component.get("children")) {
            Map<String, Object> route = new LinkedHashMap<>();
            String name = (String) container.get("name");
            route.put("id", name);

            String uri = (String) container.get("host");
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                uri = "http://" + uri + ":" + container.get("port");
            }
            route.put("uri", uri);

            List<String> predicates = new ArrayList<>();
            predicates.add("Path=/" + name + "/**");
            route.put("predicates", predicates);

            List<String> filters = new ArrayList<>();
            // The backslash before the brace keeps Spring's property placeholder resolution from
            // treating ${remaining} as a property, so the gateway sees the regex group reference.
            filters.add("RewritePath=/" + name + "/(?<remaining>.*), /$\\{remaining}");
            route.put("filters", filters);

            routes.add(route);
        }
        DumperOptions dumperOptions = new DumperOptions();
        // Block style writes nested maps and lists as indented YAML instead of inline braces.
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Representer representer = new Representer(dumperOptions);
        representer.addClassTag(Map.class, Tag.MAP);
        Yaml updatedYaml = new Yaml(representer, dumperOptions);
        try(FileWriter writer = new FileWriter(RFiles.joinPaths(configFolderPath, "application.yml"))) {
            updatedYaml.dump(yamlMap, writer);
            log.add("application.yml is successfully created at " + configFolderPath);
            // The log gets a label line followed by the full content, the same pair that
            // buildConfigJson writes.
            log.add("application.yml");
            log.add(yamlMap.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }
    private void buildConfigJson(String configPath) {
        log.add("Creating config.json at " + configPath);
        // The component written here already has its children expanded by the constructor, so
        // config.json holds the full child definitions.
        RUtils.writeMapToJsonFile(component, configPath, "config.json");
        log.add("config.json");
        log.add(component.toString());
    }

    private void buildDockerImage(String apiGatewayRepoPath) {
        log.add("Building docker image for API Router");
        log.add("Adding Dockerfile to path");
        String dockerFilePath = RFiles.joinPaths(apiGatewayRepoPath, "assets", "Dockerfile");
        RFiles.copyFile(dockerFilePath, routerFolder);
        log.add("APIRouter's Dockerfile added to the path");

        // Lowercasing makes these names equal the ones ComponentRunner derives later. Project
        // "P1", environment "E1", component "C7" give "container-apirouter-p1-e1-c7" and
        // "image-apirouter-c7".
        String containerName = ("Container-ApiRouter-" + project.get("id") + "-" + environment.get("id") + "-" + component.get("id")).toLowerCase();
        String imageName = ("Image-ApiRouter-" + component.get("id")).toLowerCase();
        String dockerBuildAPIRouterScript = RFiles.readFile(RFiles.joinPaths(apiGatewayRepoPath, "assets", "docker-build-api-router-sh.txt")).toString();
        // replaceAll takes a regex, so the braces are escaped. The host port and the container
        // port both receive the component's port; port 8080 publishes 8080 to 8080.
        dockerBuildAPIRouterScript = dockerBuildAPIRouterScript.replaceAll("\\{image_name}", imageName)
                .replaceAll("\\{container_name}", containerName)
                .replaceAll("\\{host_port}", String.valueOf(component.get("port")))
                .replaceAll("\\{container_port}", String.valueOf(component.get("port")));

        RFiles.createFileWithContent(routerFolder, "docker-build.sh", dockerBuildAPIRouterScript);
        new RCommandPrompt(routerFolder).execCommand(List.of("chmod", "+x", "docker-build.sh"));

        // A fresh prompt is used so that only the build script's output, not the chmod output, is
        // copied into the log.
        RCommandPrompt cmd = new RCommandPrompt(routerFolder);
        cmd.execCommand(List.of("bash", "docker-build.sh"));
        log.addAll(cmd.getOutput());
        log.add("Docker image for API Router is successfully created with id " + imageName);
    }
    /**
     * The repository URL and credentials come from RConfig, and RConfig throws if it has not been
     * initialized. Maven runs from "instance.maven.path" when that property is set, otherwise from
     * "mvn" on the PATH.
     */
    private void buildApiGatewayJar(String apiGatewayRepoPath) {
        log.add("Started building simpler-api-gateway jar");
        RGit git = null;
        try {
            git = new RGit(RConfig.getApplicationProp("git.simpler.apigateway.url"),
                    apiGatewayRepoPath, RConfig.getApplicationProp("git.simpler.apigateway.username"),
                    RConfig.getApplicationProp("git.simpler.apigateway.token"));
            git.pullOrCloneRepositoryIfNotExists();
            log.addAll(git.getLog());

            RCommandPrompt cmd = new RCommandPrompt(apiGatewayRepoPath);
            log.add("Maven clean & package at " + apiGatewayRepoPath);
            cmd.execCommand(List.of(Objects.requireNonNullElse(RConfig.getApplicationProp("instance.maven.path"), "mvn"), "clean", "package", "-DskipTests"));
            log.addAll(cmd.getOutput());

            String generatedSimplerApiGatewayJar = RFiles.joinPaths(apiGatewayRepoPath,"target","simpler-api-gateway-1.0.0.jar");
            // Maven's exit status is not checked here; the presence of the expected jar is what
            // decides success.
            if(!RFiles.isPathExists(generatedSimplerApiGatewayJar))
                throw new RuntimeException("Failed to maven clean & package simpler-api-gateway");

            log.add("simpler-api-gateway-1.0.0.jar is successfully created at " + generatedSimplerApiGatewayJar);
            RUtils.copyFile(generatedSimplerApiGatewayJar, Path.of(routerFolder, "simpler-api-gateway-latest.jar").toString());
            log.add("Copied simpler-api-gateway-latest.jar to " + routerFolder);

        } catch (Exception ex) {
            // The git log is added before rethrowing, so the clone or pull output is kept even
            // when a later step fails.
            if(git != null) {
                log.addAll(git.getLog());
            }
            throw new RuntimeException(ex);
        }
    }
    /**
     * The step order is required. The jar step fetches the repository that the YAML and Docker
     * steps read their sample, Dockerfile and script template from.
     */
    public List<String> buildJar() {
        log.add("Preparing APIRouter for " + component.get("name") + " at " + routerFolder);
        RUtils.createFolder(routerFolder);
        try {
            String apiGatewayRepoPath = RFiles.joinPaths(RFiles.getSimplerCacheDirectoryPath(), "simpler-api-gateway");
            String configFolderPath = Paths.get(routerFolder, "config").toString();
            RUtils.createFolder(configFolderPath);
            buildConfigJson(configFolderPath);
            buildApiGatewayJar(apiGatewayRepoPath);
            buildApplicationYML(apiGatewayRepoPath, configFolderPath);
            buildDockerImage(apiGatewayRepoPath);


        } catch (Exception e) {
            // A RuntimeException that wraps a cause takes the cause's toString as its message, so
            // the logged text reads like "java.io.IOException: ...".
            return logAbortMessage(e.getMessage());
        }
        return log;
    }
}
