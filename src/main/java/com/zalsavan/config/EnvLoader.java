package com.zalsavan.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads settings from the process environment, falling back to a {@code .env} file
 * ({@code NAME=value} lines, {@code #} comments, optional quotes) in the working directory.
 */
public final class EnvLoader {

    private static final Logger logger = LoggerFactory.getLogger(EnvLoader.class);

    private static volatile Map<String, String> dotEnv;

    private EnvLoader() {}

    /** The variable's value from the environment, else from {@code .env}, else null. */
    public static String get(String name) {
        String value = System.getenv(name);
        return value != null ? value : dotEnv().get(name);
    }

    private static Map<String, String> dotEnv() {
        Map<String, String> loaded = dotEnv;
        if (loaded == null) {
            loaded = load(Path.of(System.getProperty("user.dir"), ".env"));
            dotEnv = loaded;
        }
        return loaded;
    }

    static Map<String, String> load(Path file) {
        Map<String, String> values = new HashMap<>();
        if (!Files.isRegularFile(file)) {
            return values;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.strip();
                if (trimmed.startsWith("export ")) {
                    trimmed = trimmed.substring("export ".length()).strip();
                }
                int eq = trimmed.indexOf('=');
                if (trimmed.isEmpty() || trimmed.startsWith("#") || eq <= 0) {
                    continue;
                }
                String value = trimmed.substring(eq + 1).strip();
                if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                        || value.startsWith("'") && value.endsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }
                values.put(trimmed.substring(0, eq).strip(), value);
            }
        } catch (IOException e) {
            logger.warn("Could not read {}: {}", file, e.getMessage());
        }
        return values;
    }
}
