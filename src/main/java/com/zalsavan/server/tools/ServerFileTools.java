package com.zalsavan.server.tools;

import com.zalsavan.annotations.Tool;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File tools confined to the working directory: {@code file_read} and {@code file_write}. Paths
 * are checked after resolving symlinks, so no path or link leads outside the working directory.
 */
public final class ServerFileTools {

    private static final Logger logger = LoggerFactory.getLogger(ServerFileTools.class);

    /** file_read returns at most this many characters. */
    private static final int MAX_READ_CHARS = 100_000;

    private final Path workingDirectory;

    public ServerFileTools(Path workingDirectory) {
        this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory");
    }

    @Tool(name = "file_read",
            description = "Read a UTF-8 text file inside the working directory. A relative path is "
                    + "resolved against the working directory.",
            params = {"path"})
    public String readFile(String path) {
        Path file = resolve(path);
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Not a file: " + path);
        }
        logger.debug("Reading file {}", file);
        // A decoding reader that replaces malformed bytes, so binary content cannot fail the read.
        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            char[] buffer = new char[MAX_READ_CHARS];
            int length = 0;
            int n;
            while (length < MAX_READ_CHARS && (n = reader.read(buffer, length, MAX_READ_CHARS - length)) > 0) {
                length += n;
            }
            String text = new String(buffer, 0, length);
            return reader.read() < 0 ? text
                    : text + "\n... (truncated at " + MAX_READ_CHARS + " characters)";
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + path + ": " + e, e);
        }
    }

    @Tool(name = "file_write",
            description = "Write UTF-8 text to a file inside the working directory, replacing it if it "
                    + "exists and creating missing parent directories.",
            params = {"path", "content"})
    public String writeFile(String path, String content) {
        if (content == null) {
            throw new IllegalArgumentException("content is required");
        }
        Path file = resolve(path);
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write " + path + ": " + e, e);
        }
        logger.info("Wrote {} bytes to {}", bytes.length, file);
        return "Wrote " + bytes.length + " bytes to " + realRoot().relativize(file);
    }

    /**
     * Resolves {@code path} against the working directory and returns its real path: that of the
     * file itself, or for a missing file that of its nearest existing ancestor plus the missing
     * names. Throws if the result is outside the working directory's real path.
     */
    private Path resolve(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("path is required");
        }
        Path root = realRoot();
        // Not normalized first: "link/.." must be resolved by the file system, not by text.
        Path requested = workingDirectory.resolve(path);
        // NOFOLLOW_LINKS stops at a dangling symlink, whose toRealPath then fails, so a link to a
        // missing file outside cannot be written through.
        Path existing = requested;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        Path real;
        try {
            real = existing == null ? requested.normalize()
                    : existing.toRealPath().resolve(existing.relativize(requested)).normalize();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot resolve " + path + ": " + e, e);
        }
        if (!real.startsWith(root)) {
            throw new IllegalArgumentException("Path is outside the working directory: " + path);
        }
        return real;
    }

    private Path realRoot() {
        try {
            return workingDirectory.toRealPath();
        } catch (IOException e) {
            throw new IllegalStateException("Working directory is not accessible: " + workingDirectory, e);
        }
    }
}
