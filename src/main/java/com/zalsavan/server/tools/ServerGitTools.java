/*
 * Exposes two git tools that split the argument string with ShellCommandScanner, refuse anything
 * but plain words, and start git as a direct process through ServerShellTools.run in the working
 * directory. The git tool also passes the words through readOnlyRefusal, which admits only a fixed
 * set of subcommands and rejects options that write a file or run a pager; git_write only requires
 * at least one word. ServerShellTools.classifyGit calls readOnlyRefusal too, to rate git commands
 * found inside shell commands, so any change to these rules also changes that risk rating.
 */
package com.zalsavan.server.tools;

import com.zalsavan.annotations.Tool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Git tools: {@code git} runs read-only subcommands, {@code git_write} runs any subcommand. Both
 * run {@code git} directly, without a shell, in the working directory.
 */
public final class ServerGitTools {

    private static final Logger logger = LoggerFactory.getLogger(ServerGitTools.class);

    /**
     * The first word must equal one of these names exactly. classifyGit rates a git command
     * READ_ONLY only when readOnlyRefusal accepts it, so adding a name here also lowers the risk
     * of shell commands that use it.
     */
    private static final Set<String> READ_SUBCOMMANDS = Set.of("status", "log", "diff", "show", "blame",
            "ls-files", "rev-parse", "shortlog", "describe", "grep");

    private final Path workingDirectory;

    public ServerGitTools(Path workingDirectory) {
        this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory");
    }

    @Tool(name = "git",
            description = "Run a read-only git subcommand (status, log, diff, show, blame, ls-files, rev-parse, "
                    + "shortlog, describe, grep) in the working directory. args are the words after 'git', "
                    + "e.g. 'log --oneline -5'. Use git_write for anything else.",
            params = {"args"})
    public String git(String args) {
        List<String> words = split(args);
        // A null refusal means every check passed; any message is thrown to the caller as the
        // tool's failure.
        String refusal = readOnlyRefusal(words);
        if (refusal != null) {
            throw new IllegalArgumentException(refusal);
        }
        return runGit(words);
    }

    @Tool(name = "git_write",
            description = "Run any git subcommand in the working directory (commit, checkout, add, ...). "
                    + "args are the words after 'git', e.g. 'commit -m \"Fix typo\"'.",
            params = {"args"})
    public String gitWrite(String args) {
        List<String> words = split(args);
        // A null or empty args string yields no words, and without this check the process would be
        // started as bare git.
        if (words.isEmpty()) {
            throw new IllegalArgumentException("git_write needs a subcommand");
        }
        return runGit(words);
    }

    /**
     * Returns why {@code args} (the words after "git") are not a read-only git command, or null
     * if they are.
     */
    static String readOnlyRefusal(List<String> args) {
        if (args.isEmpty()) return "git needs a subcommand, e.g. 'status'";
        String subcommand = args.getFirst();
        // Global options such as -C or -c would come before the subcommand and change where or how
        // git runs, so "-C ../other status" is refused here rather than checked against the set.
        if (subcommand.startsWith("-")) {
            return "Options before the subcommand are not allowed: " + subcommand;
        }
        if (!READ_SUBCOMMANDS.contains(subcommand)) {
            return "git " + subcommand + " is not a read-only subcommand; use git_write";
        }
        // The loop also visits the subcommand itself, which never matches either test because it
        // contains no leading dash.
        for (String arg : args) {
            // A prefix test covers both "--output=path" and "--output path".
            if (arg.startsWith("--output")) {
                return "The --output option writes a file; use git_write";
            }
            // git grep -O / --open-files-in-pager runs a command; long options may be abbreviated.
            if (subcommand.equals("grep") && (arg.startsWith("--op")
                    || (arg.startsWith("-") && !arg.startsWith("--") && arg.indexOf('O') > 0))) {
                // indexOf('O') > 0 looks past the leading dash of a short-option cluster, so "-O",
                // "-nO" and "-iOless" are all refused, while "--op" catches every abbreviation of
                // --open-files-in-pager.
                return "git grep -O runs a pager command; use git_write";
            }
        }
        return null;
    }

    /** Splits args into words with shell quoting rules; anything but plain words is refused. */
    private static List<String> split(String args) {
        // A null args string is scanned as an empty one.
        ShellCommandScanner.Result result = ShellCommandScanner.scan(args == null ? "" : args);
        // More than one segment means a ;, | or & joined commands; a redirect on the single
        // segment is refused because no shell runs to perform it.
        if (result.ambiguous() || result.segments().size() > 1
                || (!result.segments().isEmpty() && !result.segments().getFirst().redirects().isEmpty())) {
            throw new IllegalArgumentException("args must be plain git arguments: no ;, |, &, "
                    + "redirects or substitutions");
        }
        List<String> words = new ArrayList<>();
        // At most one segment reaches this loop after the check above.
        for (ShellCommandScanner.Segment segment : result.segments()) {
            for (ShellCommandScanner.Word word : segment.words()) {
                // No shell runs, so $VAR and ~ would reach git literally.
                if (word.expansion() || word.homeExpansion()) {
                    throw new IllegalArgumentException("Variables and ~ are not expanded: " + word.raw());
                }
                // text() is the word after quote removal, so 'commit -m "Fix typo"' gives the
                // three words commit, -m and Fix typo.
                words.add(word.text());
            }
        }
        return words;
    }

    private String runGit(List<String> words) {
        logger.info("Running git in {}: {}", workingDirectory, words);
        // One extra slot for the leading "git".
        List<String> command = new ArrayList<>(words.size() + 1);
        command.add("git");
        command.addAll(words);
        // run enforces the timeout and output bound and turns a non-zero exit into
        // IllegalStateException carrying the output.
        return ServerShellTools.run(command, workingDirectory);
    }
}
