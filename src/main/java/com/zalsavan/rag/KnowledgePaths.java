package com.zalsavan.rag;

import java.nio.file.Path;
import java.util.Objects;

/** Resolves the paths that knowledge sources declare. */
public final class KnowledgePaths {

    private KnowledgePaths() {}

    /**
     * Expands a leading {@code ~} to the user's home directory and returns the absolute,
     * normalized path; for example {@code "~/notes/../docs"} becomes {@code "/home/me/docs"}.
     * A {@code ~} that is not followed by a separator or the end ({@code "~bob"}) is kept as is.
     */
    public static Path resolve(String path) {
        Objects.requireNonNull(path, "path");
        String expanded = path;
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
            expanded = System.getProperty("user.home") + path.substring(1);
        }
        return Path.of(expanded).toAbsolutePath().normalize();
    }
}
