package com.zalsavan.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvLoaderTest {

    @TempDir Path dir;

    @Test
    void parsesDotEnvLines() throws Exception {
        Path env = dir.resolve(".env");
        Files.writeString(env, String.join("\n",
                "# comment",
                "#COMMENTED=1",
                "",
                "   ",
                "PLAIN=bar",
                "  export EXPORTED = 1 ",
                "DOUBLE=\"hello world\"",
                "SINGLE='x # y'",
                "URL=http://a/b?c=d",
                "HALF=\"abc",
                "EMPTY=",
                "NO_EQUALS",
                "=no-name"));
        assertEquals(Map.of(
                "PLAIN", "bar",
                "EXPORTED", "1",
                "DOUBLE", "hello world",
                "SINGLE", "x # y",
                "URL", "http://a/b?c=d",
                "HALF", "\"abc",
                "EMPTY", ""), EnvLoader.load(env));
        assertEquals(Map.of(), EnvLoader.load(dir.resolve("missing.env")));
    }
}
