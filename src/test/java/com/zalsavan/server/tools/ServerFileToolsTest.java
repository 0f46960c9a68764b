/*
 * Checks that ServerFileTools reads and writes only inside the working directory it is given. Both
 * relative and absolute paths inside that directory are accepted. Parent-directory escapes,
 * absolute paths elsewhere and symbolic links that point out are all refused. The test then
 * verifies that nothing outside was read into a write or created.
 */
package com.zalsavan.server.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerFileToolsTest {

    @TempDir
    Path root;

    @Test
    void readsAndWritesInsideWorkingDirectory() throws Exception {
        // The working directory is a subfolder of the temporary root, so that a sibling folder
        // outside it can exist next to it.
        Path work = Files.createDirectory(root.resolve("work"));
        ServerFileTools tools = new ServerFileTools(work);
        // The sub folder does not exist yet, so this expects writeFile to create missing parent
        // directories.
        tools.writeFile("sub/a.txt", "hello");
        assertEquals("hello", Files.readString(work.resolve("sub/a.txt")));
        assertEquals("hello", tools.readFile("sub/a.txt"));
        // An absolute path that lies inside the working directory must work like the relative one.
        assertEquals("hello", tools.readFile(work.resolve("sub/a.txt").toString()));
    }

    @Test
    void refusesPathsLeadingOutside() throws Exception {
        Path work = Files.createDirectory(root.resolve("work"));
        Path outside = Files.createDirectory(root.resolve("outside"));
        Path secret = Files.writeString(outside.resolve("secret.txt"), "secret");
        // Three links inside work point out of it: one to a directory, one to an existing file,
        // and one to a file that does not exist yet.
        Files.createSymbolicLink(work.resolve("dirlink"), outside);
        Files.createSymbolicLink(work.resolve("filelink"), secret);
        Files.createSymbolicLink(work.resolve("dangling"), outside.resolve("new.txt"));
        ServerFileTools tools = new ServerFileTools(work);

        // Each of these reaches the existing secret file, by "..", by an absolute path, through
        // the directory link or through the file link. Both reading and writing must be refused.
        for (String path : new String[] {"../outside/secret.txt", secret.toString(),
                "dirlink/secret.txt", "filelink"}) {
            assertThrows(IllegalArgumentException.class, () -> tools.readFile(path), path);
            assertThrows(IllegalArgumentException.class, () -> tools.writeFile(path, "x"), path);
        }
        // These name files that do not exist, so only writes are tested; an accepted write would
        // create them outside.
        for (String path : new String[] {"../x", outside.resolve("y").toString(), "dirlink/z"}) {
            assertThrows(IllegalArgumentException.class, () -> tools.writeFile(path, "x"), path);
        }
        // A dangling link to a missing file outside cannot be written through.
        assertThrows(RuntimeException.class, () -> tools.writeFile("dangling", "x"));

        // After all the refused calls, the secret content is unchanged and outside still holds
        // only that one file, so the dangling link created nothing. The last check confirms that
        // "../x" left no file in the root.
        assertEquals("secret", Files.readString(secret));
        try (var files = Files.list(outside)) {
            assertEquals(1, files.count());
        }
        assertFalse(Files.exists(root.resolve("x")));
    }
}
