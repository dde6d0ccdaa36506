/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp deploy utilities), written
 * from the project's call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads JSON files and picks top-level values out of JSON text (Jackson).
 */
public final class JsonFileUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonFileUtil.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonFileUtil() {
    }

    /**
     * Returns the text of a file (UTF-8).
     *
     * @param path file path
     * @return the text, or null if the file is missing or unreadable
     */
    public static String getJsonString(String path) {
        if (path == null) {
            return null;
        }
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) {
            LOGGER.debug("json file not found: {}", path);
            return null;
        }
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("cannot read json file {}: {}", path, e.getMessage());
            return null;
        }
    }

    /**
     * Returns the value of a top-level key of a JSON object.
     *
     * @param key the key
     * @param json JSON text
     * @return the value, or null if the text is null, not a JSON object, or lacks the key
     */
    public static JsonNode getJsonObject(String key, String json) {
        if (key == null || json == null) {
            return null;
        }
        try {
            JsonNode root = MAPPER.readTree(json);
            if (root == null || !root.isObject()) {
                return null;
            }
            return root.get(key);
        } catch (IOException e) {
            LOGGER.warn("invalid json text: {}", e.getMessage());
            return null;
        }
    }
}
