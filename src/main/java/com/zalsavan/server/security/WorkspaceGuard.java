package com.zalsavan.server.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Validates that a path supplied by an API caller is inside one of the
 * configured {@link WorkspaceConfig#roots()} after symlink
 * canonicalisation.
 */
public final class WorkspaceGuard {

    private final WorkspaceConfig config;

    public WorkspaceGuard(WorkspaceConfig config) {
        this.config = config;
    }

    /** Returns the underlying config (for diagnostics). */
    public WorkspaceConfig config() {
        return config;
    }

    /**
     * Validates that {@code pathStr} resolves under one of the
     * configured roots.
     *
     * @param pathStr raw path supplied by the caller; may be relative
     *                (resolved against the JVM cwd) or absolute
     * @return the canonicalised absolute path on success
     * @throws WorkspaceViolation if the path is blank or the resolved
     *                            path escapes every root
     */
    public Path validate(String pathStr) {
        if (pathStr == null || pathStr.isBlank()) {
            throw new WorkspaceViolation("path is required");
        }
        // A relative path resolves against the JVM cwd, not against any root.
        Path raw = Path.of(pathStr).toAbsolutePath();
        Path canonical = canonicalise(raw);
        for (Path root : config.roots()) {
            // Path.startsWith compares whole name elements. Root /srv/ws matches itself and
            // /srv/ws/a, but not /srv/wsx.
            if (canonical.startsWith(root)) {
                return canonical;
            }
        }
        throw new WorkspaceViolation(
                "path '" + canonical + "' is outside the configured "
                        + "workspace roots: " + config.roots()
        );
    }

    /**
     * Walks {@code root} and returns the number of regular files
     * counted, aborting once {@link WorkspaceConfig#maxFileCount()}
     * has been exceeded. A missing {@code root} counts as zero.
     *
     * @return number of files counted
     * @throws WorkspaceViolation when the walk exceeds the cap or fails
     */
    public long countFiles(Path root) {
        long max = config.maxFileCount();
        try (Stream<Path> walk = Files.walk(root)) {
            // One past the cap is enough to detect an overflow.
            long counted = walk.filter(p -> Files.isRegularFile(p))
                    .limit(max + 1)
                    .count();
            // With max 50,000 the stream stops at 50,001 files, so counted > max signals overflow
            // without walking the rest.
            if (counted > max) {
                throw new WorkspaceViolation(
                        "directory '" + root + "' exceeds the indexing cap "
                                + "of " + max + " files"
                );
            }
            return counted;
        } catch (NoSuchFileException nsf) {
            // A missing root counts as 0 files rather than an error.
            return 0;
        } catch (IOException | UncheckedIOException ioe) {
            // Other IO failures, including those the walk raises for an unreadable or vanished
            // entry below the root, are turned into a violation, so callers handle a single
            // exception type.
            throw new WorkspaceViolation("failed to walk '" + root + "': " + ioe.getMessage());
        }
    }

    /**
     * Canonicalise (resolving symlinks / {@code ..}). Path avoids
     * {@link java.io.File#getCanonicalPath}'s checked-exception signature so
     * the guard's call site stays terse.
     */
    private static Path canonicalise(Path p) {
        try {
            return p.toRealPath();
        } catch (NoSuchFileException nsf) {
            // Path doesn't exist yet — canonicalise the parent and
            // re-attach the file name.
            Path parent = p.getParent();
            // A path with no parent, such as a filesystem root, is only normalised.
            if (parent == null) {
                return p.normalize();
            }
            // A dangling symlink is followed to its missing target, which is canonicalised the
            // same way, so the check sees where the link leads.
            if (Files.isSymbolicLink(p)) {
                try {
                    return canonicalise(parent.resolve(Files.readSymbolicLink(p)));
                } catch (IOException ioe) {
                    return p.normalize();
                }
            }
            try {
                Path canonicalParent = parent.toRealPath();
                // Symlinks in the existing parent are still resolved before the root check.
                return canonicalParent.resolve(p.getFileName()).normalize();
            } catch (IOException ioe) {
                // A missing parent is canonicalised the same way, so symlinks in the deepest
                // existing ancestor are resolved too.
                return canonicalise(parent).resolve(p.getFileName()).normalize();
            }
        } catch (IOException ioe) {
            // Any other IO error falls back to lexical normalisation, with no symlink resolution.
            return p.normalize();
        }
    }

    /**
     * Workspace violation surfaced when a path is outside the
     * configured roots OR a walk exceeds the cap.
     */
    public static final class WorkspaceViolation extends RuntimeException {
        public WorkspaceViolation(String msg) {
            super(msg);
        }
    }
}
