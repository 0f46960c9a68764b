/*
 * Checks that git refuses subcommands that change state, options that write files and options
 * placed before the subcommand. Then, only where a git binary runs, it checks that gitWrite can
 * create a repository and that git reports its status.
 */
package com.zalsavan.server.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerGitToolsTest {

    @Test
    void gitRefusesWritesAndRunsReads(@TempDir Path dir) throws Exception {
        ServerGitTools tools = new ServerGitTools(dir);
        // State-changing subcommands are expected to point to git_write. A leading option such as
        // -C is rejected with a message starting "Options before".
        for (String args : new String[] {"commit -m x", "push", "reset --hard",
                "log --output=out.txt", "-C /tmp status"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> tools.git(args), args);
            assertTrue(e.getMessage().contains("use git_write")
                    || e.getMessage().startsWith("Options before"), e.getMessage());
        }
        // Had the log run, --output would have written this file.
        assertFalse(Files.exists(dir.resolve("out.txt")));

        boolean gitInstalled;
        try {
            gitInstalled = new ProcessBuilder("git", "--version").start().waitFor() == 0;
        } catch (Exception e) {
            gitInstalled = false;
        }
        // Skips the remaining checks instead of failing when git is missing; the refusal checks
        // above have already run.
        Assumptions.assumeTrue(gitInstalled, "git is not installed");
        tools.gitWrite("init");
        assertTrue(Files.isDirectory(dir.resolve(".git")));
        // A fresh, empty repository prints nothing, which git reports as "(no output)".
        assertEquals("(no output)", tools.git("status --porcelain"));
        Files.writeString(dir.resolve("a.txt"), "a");
        // The untracked file appears in porcelain form, and the output is returned with its
        // trailing newline intact.
        assertEquals("?? a.txt\n", tools.git("status --porcelain"));
    }
}
