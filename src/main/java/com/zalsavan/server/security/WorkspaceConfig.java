package com.zalsavan.server.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Workspace root configuration for the REST surface.
 *
 * <p>Rules the {@link WorkspaceGuard} enforces:
 *
 * <ul>
 *   <li><b>Root containment</b> — a supplied path MUST resolve (after
 *       canonicalisation) underneath at least one entry in
 *       {@link #roots()}.</li>
 *   <li><b>Cardinality cap</b> — directory walks abort once
 *       {@link #maxFileCount()} files have been exceeded, preventing a
 *       pathological indexing call from filling the heap.</li>
 * </ul>
 *
 * <p>Operators wire the roots through {@code ZALSAVAN_WORKSPACE_ROOT}
 * (path-separator-delimited) — when unset, the cwd is the only root.
 * The companion {@code ZALSAVAN_WORKSPACE_MAX_FILES} overrides the cap.
 */
public record WorkspaceConfig(List<Path> roots, int maxFileCount) {

    /** Env var for the path-separator-delimited roots list. */
    public static final String ROOT_ENV = "ZALSAVAN_WORKSPACE_ROOT";

    /** Env var for the directory listing / indexing cap. */
    public static final String MAX_FILES_ENV = "ZALSAVAN_WORKSPACE_MAX_FILES";

    /** Default cap when nothing is supplied. */
    public static final int DEFAULT_MAX_FILES = 50_000;

    /**
     * Construct from explicit roots + cap. Roots are canonicalised
     * via {@link Path#toRealPath} (falling back to a normalised
     * absolute path) so all downstream comparisons use the same
     * representation regardless of how the operator spelled the path
     * (symlinks, {@code ..}, etc.).
     */
    public WorkspaceConfig {
        // An empty list is refused. fromEnv never passes one, because it falls back to cwd.
        if (roots == null || roots.isEmpty()) {
            throw new IllegalArgumentException("at least one root is required");
        }
        if (maxFileCount <= 0) {
            throw new IllegalArgumentException("maxFileCount must be > 0");
        }
        // Reassigning the compact-constructor parameter puts the canonical list into the field.
        // roots() therefore always returns canonical, unmodifiable paths.
        roots = Collections.unmodifiableList(canonicaliseAll(roots));
    }

    /** Convenience: a single-root config containing the JVM cwd. */
    public static WorkspaceConfig cwd() {
        return new WorkspaceConfig(List.of(Path.of(System.getProperty("user.dir"))), DEFAULT_MAX_FILES);
    }

    /** Convenience: explicit roots, default cap. */
    public static WorkspaceConfig roots(Path... roots) {
        return new WorkspaceConfig(List.of(roots), DEFAULT_MAX_FILES);
    }

    /** Returns a copy with an overridden cap. */
    public WorkspaceConfig withMaxFileCount(int newCap) {
        // The roots are already canonical, so passing them through the constructor again normally
        // yields the same paths.
        return new WorkspaceConfig(roots, newCap);
    }

    /**
     * Reads the env-var overrides. When {@link #ROOT_ENV} is unset,
     * falls back to a single root at the JVM cwd. When
     * {@link #MAX_FILES_ENV} is unset, non-numeric or not positive,
     * uses {@link #DEFAULT_MAX_FILES}.
     */
    public static WorkspaceConfig fromEnv() {
        String rootsEnv = System.getenv(ROOT_ENV);
        WorkspaceConfig base;
        if (rootsEnv == null || rootsEnv.isBlank()) {
            base = cwd();
        } else {
            // Splits on the platform separator (':' or ';') taken literally. "/srv/a::/srv/b"
            // gives two roots, with the empty middle dropped.
            String[] parts = rootsEnv.split(Pattern.quote(File.pathSeparator));
            List<Path> paths = new ArrayList<>();
            for (String p : parts) {
                if (!p.isBlank()) {
                    paths.add(Path.of(p));
                }
            }
            // A value like ":" holds only blank parts and falls back to cwd.
            if (paths.isEmpty()) {
                base = cwd();
            } else {
                base = new WorkspaceConfig(paths, DEFAULT_MAX_FILES);
            }
        }
        String capEnv = System.getenv(MAX_FILES_ENV);
        if (capEnv == null || capEnv.isBlank()) {
            return base;
        }
        try {
            // A value like "10_000", or one above Integer.MAX_VALUE, throws and keeps the default.
            // Zero and negative values are ignored silently.
            int parsed = Integer.parseInt(capEnv.trim());
            if (parsed <= 0) {
                return base;
            }
            return base.withMaxFileCount(parsed);
        } catch (NumberFormatException nfe) {
            return base;
        }
    }

    private static List<Path> canonicaliseAll(List<Path> raw) {
        List<Path> out = new ArrayList<>(raw.size());
        for (Path p : raw) {
            out.add(canonicalise(p));
        }
        return out;
    }

    /**
     * Canonicalise via {@code toRealPath} when the path exists,
     * otherwise {@code toAbsolutePath().normalize()}. Mirrors
     * {@link java.io.File#getCanonicalPath} without the checked IOE.
     */
    private static Path canonicalise(Path p) {
        try {
            // toAbsolutePath runs first, so relative roots resolve against the JVM cwd; toRealPath
            // then follows symlinks.
            return p.toAbsolutePath().toRealPath();
        } catch (NoSuchFileException nsf) {
            // For a missing path only "." and ".." are removed lexically, with no symlink
            // resolution.
            return p.toAbsolutePath().normalize();
        } catch (IOException ioe) {
            // Other IO errors, such as permission failures, take the same fallback instead of
            // failing construction.
            return p.toAbsolutePath().normalize();
        }
    }
}
