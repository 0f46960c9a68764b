package com.zalsavan.server.tools;

import com.zalsavan.annotations.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shell tool: runs a command with {@code sh -c} in the working directory. Also classifies shell
 * commands by risk for the approval filter, and holds the process runner shared with
 * {@link ServerGitTools}.
 */
public final class ServerShellTools {

    private static final Logger logger = LoggerFactory.getLogger(ServerShellTools.class);

    /** A command still running after this long is killed. */
    private static final long TIMEOUT_SECONDS = 60;
    /** After the process ends, wait this long for its output to be fully read. */
    private static final long OUTPUT_GRACE_SECONDS = 5;
    /** Output beyond this many characters is dropped. */
    private static final int MAX_OUTPUT_CHARS = 20_000;

    /** Severity order, lowest first; the worst segment of a command decides its risk. */
    private static final List<ToolRisk> SEVERITY = List.of(ToolRisk.READ_ONLY, ToolRisk.WRITE,
            ToolRisk.UNKNOWN, ToolRisk.DESTRUCTIVE, ToolRisk.PRIVILEGE_ESCALATION);

    private static final Set<String> ESCALATION_COMMANDS = Set.of("sudo", "su", "doas", "pkexec", "runuser");
    private static final Set<String> DESTRUCTIVE_COMMANDS =
            Set.of("rm", "rmdir", "unlink", "shred", "dd", "truncate", "mkfs", "mv");
    private static final Set<String> READ_COMMANDS = Set.of("ls", "cat", "head", "tail", "grep", "rg",
            "find", "pwd", "echo", "printf", "wc", "sort", "uniq", "diff", "which", "whoami", "date",
            "stat", "file", "du", "df", "tree", "uname", "env", "printenv", "sed");
    private static final Set<String> WRITE_COMMANDS = Set.of("touch", "mkdir", "cp", "chmod", "chown", "ln", "tee");
    /** find actions that run another command. */
    private static final Set<String> FIND_EXEC_ACTIONS = Set.of("-exec", "-execdir", "-ok", "-okdir");

    private final Path workingDirectory;

    public ServerShellTools(Path workingDirectory) {
        this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory");
    }

    @Tool(name = "shell",
            description = "Run a shell command with sh -c in the working directory and return its combined "
                    + "stdout and stderr. Fails on a non-zero exit code or after " + TIMEOUT_SECONDS + " seconds.",
            params = {"command"})
    public String shell(String command) {
        if (command == null || command.isBlank()) {
            throw new IllegalArgumentException("command is required");
        }
        logger.info("Running shell command in {}: {}", workingDirectory, command);
        return run(List.of("sh", "-c", command), workingDirectory);
    }

    /**
     * Classifies a shell command. A blank or ambiguous command is {@link ToolRisk#UNKNOWN}; otherwise
     * the riskiest of its simple commands decides.
     */
    public static ToolRisk classifyCommand(String command) {
        if (command == null || command.isBlank()) return ToolRisk.UNKNOWN;
        ShellCommandScanner.Result result = ShellCommandScanner.scan(command);
        // A comment-only command has no segments; it is treated like a blank one.
        if (result.ambiguous() || result.segments().isEmpty()) return ToolRisk.UNKNOWN;
        ToolRisk worst = ToolRisk.READ_ONLY;
        for (ShellCommandScanner.Segment segment : result.segments()) {
            worst = worse(worst, classifySegment(segment));
        }
        return worst;
    }

    private static ToolRisk classifySegment(ShellCommandScanner.Segment segment) {
        List<ShellCommandScanner.Word> words = segment.words();
        int first = 0;
        while (first < words.size() && isAssignment(words.get(first))) first++;
        // Only assignments or redirects: nothing runs, only the redirects below can write.
        ToolRisk risk = first < words.size()
                ? classifyCommandWords(words.get(first), words.subList(first + 1, words.size()).stream()
                        .map(ShellCommandScanner.Word::text).toList())
                : ToolRisk.READ_ONLY;
        for (ShellCommandScanner.Redirect redirect : segment.redirects()) {
            if (redirect.output() && !redirect.target().text().equals("/dev/null")) {
                risk = worse(risk, ToolRisk.WRITE);
            }
        }
        return risk;
    }

    private static ToolRisk classifyCommandWords(ShellCommandScanner.Word commandWord, List<String> args) {
        if (commandWord.expansion() || commandWord.glob() || commandWord.homeExpansion()) return ToolRisk.UNKNOWN;
        String word = commandWord.text();
        String name = word.substring(word.lastIndexOf('/') + 1);
        if (ESCALATION_COMMANDS.contains(name)) return ToolRisk.PRIVILEGE_ESCALATION;
        if (DESTRUCTIVE_COMMANDS.contains(name) || name.startsWith("mkfs.")) return ToolRisk.DESTRUCTIVE;
        // A command given by path, such as ./ls, may be any program.
        if (word.contains("/")) return ToolRisk.UNKNOWN;
        if (name.equals("git")) return classifyGit(args);
        if (WRITE_COMMANDS.contains(name)) return ToolRisk.WRITE;
        if (!READ_COMMANDS.contains(name)) return ToolRisk.UNKNOWN;
        // Some read commands take options that delete, write or run other commands.
        ToolRisk risk = ToolRisk.READ_ONLY;
        for (String arg : args) {
            boolean shortOptions = arg.startsWith("-") && !arg.startsWith("--");
            ToolRisk argRisk = switch (name) {
                case "find" -> arg.equals("-delete") ? ToolRisk.DESTRUCTIVE
                        : FIND_EXEC_ACTIONS.contains(arg) ? ToolRisk.UNKNOWN
                        : arg.startsWith("-fprint") || arg.equals("-fls") ? ToolRisk.WRITE
                        : ToolRisk.READ_ONLY;
                // GNU long options may be abbreviated, so "--i" already means --in-place.
                case "sed" -> arg.startsWith("--i") || (shortOptions && arg.indexOf('i') > 0)
                        ? ToolRisk.WRITE : ToolRisk.READ_ONLY;
                case "sort" -> arg.startsWith("--o") || (shortOptions && arg.indexOf('o') > 0)
                        ? ToolRisk.WRITE : ToolRisk.READ_ONLY;
                // env with arguments runs a command or changes the environment of one.
                case "env" -> ToolRisk.UNKNOWN;
                default -> ToolRisk.READ_ONLY;
            };
            risk = worse(risk, argRisk);
        }
        return risk;
    }

    private static ToolRisk classifyGit(List<String> args) {
        if (args.isEmpty()) return ToolRisk.READ_ONLY;
        String subcommand = args.getFirst();
        if (subcommand.startsWith("-")) {
            // Global options (-C, -c ...) hide the subcommand; look for the destructive ones anywhere.
            return args.contains("clean") || args.contains("reset") ? ToolRisk.DESTRUCTIVE : ToolRisk.UNKNOWN;
        }
        if (subcommand.equals("clean") || subcommand.equals("reset")) return ToolRisk.DESTRUCTIVE;
        if (subcommand.equals("branch") && args.size() == 1) return ToolRisk.READ_ONLY;
        return ServerGitTools.readOnlyRefusal(args) == null ? ToolRisk.READ_ONLY : ToolRisk.WRITE;
    }

    /** NAME=value with a valid shell name before the first '='. */
    private static boolean isAssignment(ShellCommandScanner.Word word) {
        String raw = word.raw();
        int eq = raw.indexOf('=');
        return eq > 0 && raw.substring(0, eq).matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    private static ToolRisk worse(ToolRisk a, ToolRisk b) {
        return SEVERITY.indexOf(a) >= SEVERITY.indexOf(b) ? a : b;
    }

    /**
     * Runs {@code command} (no shell unless the command is one) in {@code directory} with stdin
     * closed and stderr merged into stdout. Returns the output, bounded to
     * {@value #MAX_OUTPUT_CHARS} characters. A non-zero exit, a timeout (the process and its
     * children are killed) or an interrupt throws {@link IllegalStateException} with the output.
     */
    static String run(List<String> command, Path directory) {
        Process process;
        try {
            process = new ProcessBuilder(command)
                    .directory(directory.toFile())
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().close();
        } catch (IOException e) {
            throw new IllegalStateException("Could not start " + command.getFirst() + ": " + e.getMessage(), e);
        }
        OutputCollector output = new OutputCollector(process.getInputStream());
        boolean finished;
        try {
            finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            kill(process);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted; process killed. Output so far:\n" + output.text());
        }
        if (!finished) {
            kill(process);
            logger.warn("Process timed out after {}s and was killed: {}", TIMEOUT_SECONDS, command);
            throw new IllegalStateException("Timed out after " + TIMEOUT_SECONDS
                    + " seconds; process killed. Output:\n" + output.await());
        }
        String text = output.await();
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            throw new IllegalStateException("Exit code " + exitCode + ". Output:\n" + text);
        }
        return text.isEmpty() ? "(no output)" : text;
    }

    /** Kills the process and, first listed so none escapes by reparenting, its descendants. */
    private static void kill(Process process) {
        List<ProcessHandle> descendants = process.descendants().toList();
        process.destroyForcibly();
        descendants.forEach(ProcessHandle::destroyForcibly);
    }

    /** Reads a process's output on its own thread, keeping the first characters and counting the rest. */
    private static final class OutputCollector {
        private final StringBuilder text = new StringBuilder();
        private final Thread thread;
        private long dropped;

        OutputCollector(InputStream stream) {
            thread = Thread.ofPlatform().daemon().name("tool-output").start(() -> read(stream));
        }

        private void read(InputStream stream) {
            char[] buffer = new char[8192];
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                int n;
                while ((n = reader.read(buffer)) > 0) {
                    synchronized (this) {
                        int keep = Math.max(0, Math.min(n, MAX_OUTPUT_CHARS - text.length()));
                        text.append(buffer, 0, keep);
                        dropped += n - keep;
                    }
                }
            } catch (IOException e) {
                logger.debug("Process output closed: {}", e.getMessage());
            }
        }

        /**
         * Waits briefly for the output to end; a background child still holding it open only loses
         * what it writes later.
         */
        String await() {
            try {
                thread.join(TimeUnit.SECONDS.toMillis(OUTPUT_GRACE_SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return text();
        }

        synchronized String text() {
            return dropped == 0 ? text.toString()
                    : text + "\n... (output truncated: " + dropped + " more characters not shown)";
        }
    }
}
