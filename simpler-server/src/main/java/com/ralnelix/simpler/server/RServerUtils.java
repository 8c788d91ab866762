/*
 * Collects the helpers the server uses to build JSON HTTP responses and to load its startup
 * configuration from a folder on disk. The four envelope helpers wrap the API and RQL envelopes
 * and answer with HTTP 200, leaving success or failure to the envelope's status field;
 * getServerErrorResponse alone sends HTTP 500. The loaders read application.properties, every
 * .json file under the rql subfolder, and config.json, and fail with a RuntimeException when a
 * file cannot be read or parsed.
 */
package com.ralnelix.simpler.server;

import com.ralnelix.simpler.core.db.types.DBRow;
import com.ralnelix.simpler.core.rql.REntityConfig;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public class RServerUtils {

    public static Mono<ServerResponse> getServerSuccessResponseForAPI(Object row) {
        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new APIWebResponse().getMonoSuccessResponse(row), APIWebResponse.class);
    }

    /**
     * Status 200 is kept even for errors, so clients must check the status field of the body.
     */
    public static Mono<ServerResponse> getServerErrorResponseForAPI(Throwable throwable) {
        return ServerResponse.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON).body(
                new APIWebResponse().getMonoErrorResponse(throwable),
                APIWebResponse.class
        );
    }

    public static Mono<ServerResponse> getServerSuccessResponseForRQL(List<DBRow> rows) {
        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new RQLWebResponse().getMonoSuccessResponse(rows), RQLWebResponse.class);
    }

    public static Mono<ServerResponse> getServerErrorResponseForRQL(Throwable throwable) {
        return ServerResponse.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON).body(
                new RQLWebResponse().getMonoErrorResponse(throwable),
                RQLWebResponse.class
        );
    }

    public static Mono<ServerResponse> getServerErrorResponse(String errorText) {
        return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR).contentType(MediaType.APPLICATION_JSON).body(
                Mono.just(Map.of("status", "error", "message", errorText)),
                Map.class
        );
    }

    /**
     * Walks the folder recursively and keys each .json file by its parent folder and file name.
     * Example: <dir>/orders/schema.json becomes "orders/schema.json". Each line is re-joined with
     * the platform line separator, including after the last line, and decoding uses the platform
     * default charset.
     */
    public static Map<String, StringBuffer> readFilesFromConfigFolder(String dirPath) {
        Map<String, StringBuffer> resultMap = new HashMap<>();
        try {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(Paths.get(dirPath))) {
                files = walk
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    .collect(Collectors.toList());
            }

            // Iterate through the files and read their content
            for (Path file : files) {
                StringBuffer content = new StringBuffer();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append(System.lineSeparator());
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Could not read file path " + file + ", " + e.getMessage());
                }

                // Add file path and content to the result map
                String fileName = file.getFileName().toString();
                String entityName = file.getParent().getFileName().toString();
                resultMap.put(entityName + "/" + fileName, content);
            }
            return resultMap;
        } catch (Exception e) {
            // Any failure, including a missing or unreadable folder, is printed and rethrown
            // wrapped, so the caller sees a RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static Map<String, String> readPropertiesFile(String containerConfigPath) {

        Map<String, String> propertiesMap = new HashMap<>();
        // Expects application.properties directly inside the given config folder.
        String configFilePath = containerConfigPath + "/application.properties";
        try {
            try (FileInputStream fis = new FileInputStream(configFilePath)) {
                Properties properties = new Properties();
                properties.load(fis);

                for (String key : properties.stringPropertyNames()) {
                    String value = properties.getProperty(key);
                    propertiesMap.put(key, value);
                }
            }

        } catch (Exception err) {
            // The original exception is not attached; only the path appears in the message.
            throw new RuntimeException("Could not read application.properties file path " + configFilePath);
        }
        return propertiesMap;
    }

    public static Map<String, REntityConfig> getEntityConfigsFromRQLSchemaFiles(String containerConfigPath) {
        Map<String, REntityConfig> entityConfigs = new HashMap<>();

        //read entity configs
        Map<String, StringBuffer> entityConfigMap = readFilesFromConfigFolder(containerConfigPath + "/rql");

        //put into entity configs
        entityConfigMap.forEach((fileName, fileContent) -> {
            try {
                REntityConfig entityConfig = REntityConfig.from(fileContent.toString());
                // The entity name is the folder part of the key from readFilesFromConfigFolder:
                // rql/orders/schema.json gives entity "orders". A .json file directly in rql gives
                // the entity "rql", and when one folder holds several .json files they share a key
                // and only the last one visited in the map is kept.
                entityConfigs.put(fileName.split("/")[0], entityConfig);
            } catch (Exception err) {
                // A parse failure in any file stops the whole load, naming the file.
                throw new RuntimeException("Error while reading " + fileName + "\n" + err.getMessage());
            }
        });

        return entityConfigs;
    }

    public static StringBuffer readFileContent(String path) {
        StringBuffer content = new StringBuffer();
        // Reads the whole file as text, with a line separator appended after every line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Path.of(path))))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append(System.lineSeparator());
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read file path " + path + ", " + e.getMessage());
        }
        return content;
    }

    public static Map<String, Object> getAppConfigs(String containerConfigPath) {
        StringBuffer configContent = readFileContent(containerConfigPath + "/config.json");
        try {
            // config.json is parsed by RQLUtils.toMapFromJsonString; any failure is rethrown as a
            // RuntimeException carrying its message.
            return RQLUtils.toMapFromJsonString(configContent.toString());
        } catch (Exception err) {
            throw new RuntimeException("Unable to read config.json file, " + err.getMessage());
        }
    }

}
