/*
 * Checks how classifyCommand rates a shell command's risk: each segment is rated and the worst one
 * wins. It also checks that shell runs a command in its working directory and returns its output.
 * Shell is expected to fail with the exit code and output on a non-zero exit, and to reject a
 * blank command.
 */
package com.zalsavan.server.tools;

import static com.zalsavan.server.tools.ToolRisk.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerShellToolsTest {

    private static void assertRisks(ToolRisk expected, String... commands) {
        for (String command : commands) {
            assertEquals(expected, ServerShellTools.classifyCommand(command), command);
        }
    }

    @Test
    void classifiesByWorstSegment() {
        // Redirecting to /dev/null keeps a command read-only, and a leading VAR=value assignment
        // does not change the rating.
        assertRisks(READ_ONLY, "ls -la src", "git log --oneline", "echo hi > /dev/null", "X=1 cat f");
        assertRisks(WRITE, "touch a", "echo hi > out.txt", "cat a >> b", "sed -i s/a/b/ f",
                "git commit -m x");
        assertRisks(DESTRUCTIVE, "rm -rf build", "find . -name '*.o' -delete", "git reset --hard");
        assertRisks(PRIVILEGE_ESCALATION, "sudo ls", "/usr/bin/sudo ls", "ls && sudo rm x");
        // Each of these is expected to be UNKNOWN: empty input, command substitution, an unclosed
        // quote, a variable or glob in command position, a relative path, an unlisted program, and
        // env wrapping a command.
        assertRisks(UNKNOWN, "", "echo $(whoami)", "echo 'open", "$CMD arg", "*.sh", "./ls",
                "make", "env X=1 rm f");
        // Severity: READ_ONLY < WRITE < UNKNOWN < DESTRUCTIVE < PRIVILEGE_ESCALATION.
        assertRisks(WRITE, "ls | grep x > hits.txt");
        // touch is WRITE and make is UNKNOWN, and UNKNOWN ranks higher.
        assertRisks(UNKNOWN, "touch a; make");
        // A newline separates segments just as ';' does.
        assertRisks(DESTRUCTIVE, "make; rm x", "ls\nrm x");
    }

    @Test
    void shellRunsInWorkingDirectoryAndFailsOnNonZeroExit(@TempDir Path dir) throws Exception {
        ServerShellTools tools = new ServerShellTools(dir);
        tools.shell("echo hi > out.txt");
        assertEquals("hi\n", Files.readString(dir.resolve("out.txt")));
        assertEquals("hi\n", tools.shell("cat out.txt"));

        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> tools.shell("echo oops; exit 3"));
        // The error must carry both the exit code and the output printed before the exit.
        assertTrue(e.getMessage().contains("Exit code 3") && e.getMessage().contains("oops"),
                e.getMessage());
        // A blank command is rejected as an argument error instead of being run.
        assertThrows(IllegalArgumentException.class, () -> tools.shell(" "));
    }
}
