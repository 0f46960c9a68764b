/*
 * Runs two kinds of hook action expanded from a context map: COMMAND actions through "sh -c", and
 * LOG actions as server log lines. For a command, referenceVariables turns each known ${key} into
 * a shell reference such as ${ZALSAVAN_HOOK_TOOL_NAME}. The environment method then adds those same
 * names, holding the context values, to the child process, so the shell expands them rather than
 * this class. Both steps derive names through environmentName, which keeps the rewritten command
 * and the child environment in step. Failures, timeouts and non-zero exits are logged and
 * swallowed, so execute never throws to its caller.
 */
package com.zalsavan.server.hooks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes declarative hook actions (COMMAND and LOG types).
 *
 * <p>This executor handles two types of hook actions:
 *
 * <ul>
 *   <li><strong>COMMAND</strong>: Executes an external shell command synchronously
 *   <li><strong>LOG</strong>: Logs a message to the server console
 * </ul>
 *
 * <p><strong>Variables:</strong>
 *
 * <p>Commands and log messages may reference context values using the {@code ${variable}} syntax.
 * In log messages the placeholder is replaced by the value. In commands the placeholder is rewritten
 * to a reference to an environment variable ({@code ZALSAVAN_HOOK_<NAME>}) that carries the value, so
 * context values are never spliced into the shell command text.
 *
 * <p><strong>Exit Codes:</strong>
 *
 * <p>For COMMAND actions: - Exit code 0: Success - Exit code > 0: Logs warning but does not block
 * execution
 *
 * <p><strong>Timeout:</strong>
 *
 * <p>Commands have a 30-second timeout. If exceeded, the process is killed and a warning is logged.
 *
 * <p><strong>Thread Safety:</strong>
 *
 * <p>This class holds no mutable state and can be used concurrently.
 */
public final class DeclarativeHookExecutor implements HookExecutor {

  private static final Logger logger = LoggerFactory.getLogger(DeclarativeHookExecutor.class);

  /**
   * The calling thread blocks in waitFor for up to this many seconds per command.
   */
  private static final long COMMAND_TIMEOUT_SECONDS = 30;

  @Override
  public void execute(HookAction action, Map<String, String> context) {
    // A null command or message throws inside the helpers and is caught here, so a broken hook
    // never propagates to the code that fired it.
    try {
      switch (action.type()) {
        case COMMAND -> executeCommand(action.command(), context);
        case LOG -> executeLog(action.message(), context);
        // Action types other than COMMAND and LOG are ignored without a log line.
        default -> {
          // Other action types are not handled by this executor
        }
      }
    } catch (Exception e) {
      logger.warn("Hook action failed: type={}, error={}", action.type(), e.getMessage());
    }
  }

  private void executeCommand(String command, Map<String, String> context) {
    // The logged command shows the environment-variable references, never the context values
    // themselves.
    String resolved = referenceVariables(command, context);
    logger.info("Executing hook command: {}", resolved);

    try {
      ProcessBuilder pb = new ProcessBuilder("sh", "-c", resolved);
      // These entries are added on top of the environment inherited from the server process,
      // replacing any variable with the same name.
      pb.environment().putAll(environment(context));
      // Merges stderr into stdout, so readProcessOutput sees both streams together.
      pb.redirectErrorStream(true);

      Process process = pb.start();
      // The output is drained while the command runs, so a command that writes more than the pipe
      // holds never blocks on a full pipe.
      FutureTask<String> output = new FutureTask<>(() -> readProcessOutput(process));
      Thread.ofVirtual().start(output);
      boolean finished = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);

      if (!finished) {
        // The process is killed and its output is not logged, so a timed-out command leaves no
        // output in the log.
        process.destroyForcibly();
        logger.warn("Hook command timed out after {}s: {}", COMMAND_TIMEOUT_SECONDS, resolved);
        return;
      }

      int exitCode = process.exitValue();
      if (exitCode != 0) {
        // Output is logged only on a non-zero exit, once the process has ended.
        logger.warn(
            "Hook command exited with code {}: {}\nOutput: {}", exitCode, resolved, output.get());
      } else {
        logger.debug("Hook command completed successfully: {}", resolved);
      }

    } catch (InterruptedException e) {
      // Restores the interrupt flag that waitFor cleared, so callers further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      logger.warn("Hook command interrupted: {}", resolved);
    } catch (Exception e) {
      logger.warn("Hook command execution failed: {}, error: {}", resolved, e.getMessage());
    }
  }

  private void executeLog(String message, Map<String, String> context) {
    String resolved = substituteVariables(message, context);
    logger.info("[HOOK] {}", resolved);
  }

  /**
   * Substitutes variables in a template string using the context map.
   *
   * <p>Replaces all occurrences of {@code ${variable}} with the corresponding value from the
   * context map.
   *
   * @param template the template string containing {@code ${variable}} placeholders
   * @param context the context map with variable values
   * @return the template with variables substituted
   */
  static String substituteVariables(String template, Map<String, String> context) {
    // Placeholders whose key is not in context stay as literal text: "${x} ran" with an empty
    // context stays "${x} ran".
    String result = template;
    for (Map.Entry<String, String> entry : context.entrySet()) {
      String placeholder = "${" + entry.getKey() + "}";
      result = result.replace(placeholder, entry.getValue());
    }
    return result;
  }

  /** Rewrites each {@code ${key}} placeholder into a reference to its hook environment variable. */
  static String referenceVariables(String command, Map<String, String> context) {
    String result = command;
    for (String key : context.keySet()) {
      String placeholder = "${" + key + "}";
      // Only keys present in context are rewritten. With {toolName=grep}, "echo ${toolName}"
      // becomes "echo ${ZALSAVAN_HOOK_TOOL_NAME}", and any other placeholder reaches sh unchanged for
      // the shell to expand.
      result = result.replace(placeholder, "${" + environmentName(key) + "}");
    }
    return result;
  }

  static Map<String, String> environment(Map<String, String> context) {
    Map<String, String> environment = new LinkedHashMap<>();
    // If two keys map to the same variable name, the value of the key iterated later wins.
    context.forEach((key, value) -> environment.put(environmentName(key), value));
    return environment;
  }

  /** Maps a context key (e.g. {@code toolName}) to {@code ZALSAVAN_HOOK_TOOL_NAME}. */
  static String environmentName(String key) {
    // An underscore goes between a lowercase letter or digit and a following uppercase letter,
    // then every other non-alphanumeric character becomes an underscore. So "toolName" becomes
    // "tool_Name" and then ZALSAVAN_HOOK_TOOL_NAME, and "session-id" becomes ZALSAVAN_HOOK_SESSION_ID.
    // "HTTPStatus" has no lower-to-upper boundary and becomes ZALSAVAN_HOOK_HTTPSTATUS.
    String snake =
        key.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("[^A-Za-z0-9]", "_");
    return "ZALSAVAN_HOOK_" + snake.toUpperCase(Locale.ROOT);
  }

  private String readProcessOutput(Process process) {
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      String line;
      int lines = 0;
      // Keeps the first 50 lines to bound the warning; the rest of the output is read and dropped,
      // so the command can finish writing.
      while ((line = reader.readLine()) != null) {
        if (lines < 50) {
          sb.append(line).append('\n');
          lines++;
        }
      }
      return sb.toString().trim();
    } catch (Exception e) {
      // A read failure returns this text instead of throwing, so the exit-code warning is still
      // logged.
      return "(failed to read output)";
    }
  }
}
