package com.ralnelix.simpler.deployer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RUtils {

    /**
     * Indentation applies to every write, so request bodies and JSON files are both
     * pretty-printed.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    // posts the body as JSON to the simpler-server at the setting simpler.server.url
    public static Map<String, Object> webPost(String path, Map<String, Object> body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(RConfig.getApplicationProp("simpler.server.url") + path))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            // The status code is not checked; a body that is not a JSON object fails to parse and
            // is reported as unreachable.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            throw new RuntimeException("Unable to reach the simpler server at " + path + ", " + e.getMessage());
        }
    }

    public static void writeMapToJsonFile(Map<String, Object> map, String folder, String fileName) {
        try {
            objectMapper.writeValue(new File(folder, fileName), map);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void writePropertiesFile(Map<String, Object> map, String folder, String fileName) {
        Properties properties = new Properties();
        // Values pass through String.valueOf, so a null value is stored as the text "null".
        map.forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
        try (OutputStream outputStream = new FileOutputStream(new File(folder, fileName))) {
            // With null comments, store still writes a date comment line first.
            properties.store(outputStream, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void createFolder(String path) {
        // The mkdirs result is ignored, so an existing folder or a failed create both pass
        // silently.
        new File(path).mkdirs();
    }

    public static void copyFile(String from, String to) {
        try {
            // An existing target is overwritten; its parent folder must already exist.
            Files.copy(Path.of(from), Path.of(to), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Map<String, Object>> toListFromJsonString(String json) throws JsonProcessingException {
        return objectMapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {
        });
    }

    // a whole number within int comes back as Integer and any other as Double, as the validators compare them
    public static Object toNumber(Object value) {
        try {
            BigDecimal number = new BigDecimal(String.valueOf(value).trim());
            // For example, "5.00" gives Integer 5 and "1E+3" gives Integer 1000. "2.5" gives
            // Double 2.5, and "3000000000" gives Double 3.0E9. "-2147483648" gives Double, since
            // its absolute value exceeds Integer.MAX_VALUE.
            return number.stripTrailingZeros().scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
                    ? (Object) number.intValue() : (Object) number.doubleValue();
        } catch (NumberFormatException e) {
            // Text that is not a number, including null (read as "null"), comes back unchanged.
            return value;
        }
    }
}
