/*
 * Checks that hooks loaded from YAML fire at agent start and around tool calls, and that bad
 * entries, event names and matchers are rejected strictly. The first test wraps the real executor
 * in a recording lambda. That lets it see which actions ran while command actions still write
 * marker files into the temp directory. The second test uses a no-op executor because it only
 * inspects the parsed configs.
 */
package com.zalsavan.server.hooks;

import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.providers.OllamaClient;
import com.zalsavan.server.TestSupport;
import com.zalsavan.server.agent.AgentFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeclarativeHookRegistryTest {

    /**
     * Turns inline text blocks into a UTF-8 stream so tests can feed them to fromYaml directly.
     */
    private static DeclarativeHookRegistry load(String yaml, HookExecutor executor) {
        return DeclarativeHookRegistry.fromYaml(
                new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), executor);
    }

    @Test
    void hooksFireAroundToolCalls(@TempDir Path dir) throws Exception {
        TestSupport.startOllamaStandIn();
        Path pre = dir.resolve("pre.txt");
        Path err = dir.resolve("err.txt");
        Path post = dir.resolve("post.txt");
        // The formatted arguments fill the three %s slots in order: pre goes to preToolUse, post
        // to postToolUse and err to onError. The ${agent} and ${tool} placeholders are left for
        // the hook executor to fill in at run time.
        String yaml = """
                hooks:
                  - event: onStart
                    action: {type: log, message: "agent ${agent} started"}
                  - event: preToolUse
                    matcher: "shell"
                    action: {type: command, command: "echo ${tool} >> '%s'"}
                  - event: postToolUse
                    action: {type: command, command: "seq 200000; echo ${tool} >> '%s'"}
                  - event: onError
                    action: {type: command, command: "echo failed >> '%s'"}
                """.formatted(pre, post, err);
        List<String> fired = new ArrayList<>();
        DeclarativeHookExecutor real = new DeclarativeHookExecutor();
        // Records the action type and agent id before delegating, so fired also shows log actions,
        // which leave no file behind.
        DeclarativeHookRegistry registry = load(yaml, (action, context) -> {
            fired.add(action.type() + " " + context.get("agent"));
            real.execute(action, context);
        });
        Agent agent = new AgentFactory(() -> new OllamaClient("test-model"), dir)
                .createAgent("dev-1", "developer");
        registry.applyTo(agent);
        // applyTo runs the onStart hook at once, so only the log action has fired; its type prints
        // in upper case.
        assertEquals(List.of("LOG dev-1"), fired);

        // The message leads to a shell tool call with command true. preToolUse (matcher shell) and
        // postToolUse should run, and onError should not.
        agent.streamChatWithTools("call shell {\"command\":\"true\"}", chunk -> {});
        assertEquals("shell\n", Files.readString(pre));
        // The postToolUse command prints 200000 lines of seq before writing, so this passes only
        // if large output does not block the hook.
        assertEquals("shell\n", Files.readString(post), "a hook's long output must not stall it");
        assertFalse(Files.exists(err), "onError fired for a successful call");

        // A command of false fails, so onError writes its line; preToolUse still runs first and
        // appends a second line to pre.
        agent.streamChatWithTools("call shell {\"command\":\"false\"}", chunk -> {});
        assertEquals("failed\n", Files.readString(err));
        assertEquals("shell\nshell\n", Files.readString(pre));
    }

    @Test
    void invalidEntriesAreSkippedAndNamesAreChecked() {
        // Only the last entry is valid. An unknown event name, a missing action, a command action
        // with no command and the regex "(" that cannot compile are each dropped, and the load
        // still succeeds.
        String yaml = """
                hooks:
                  - {event: beforeEverything, action: {type: log, message: m}}
                  - {event: onStart}
                  - {event: preToolUse, action: {type: command}}
                  - {event: preToolUse, matcher: "(", action: {type: log, message: m}}
                  - {event: postToolUse, matcher: "git", action: {type: log, message: ok}}
                """;
        List<HookConfig> hooks = load(yaml, (a, c) -> {}).getHooks();
        assertEquals(1, hooks.size());
        assertEquals(HookEvent.POST_TOOL_USE, hooks.getFirst().event());
        assertEquals("ok", hooks.getFirst().action().message());

        // Only exact camelCase event names parse; null, blank, wrongly cased and unknown names all
        // throw.
        for (String name : new String[] {null, " ", "PreToolUse", "nope"}) {
            assertThrows(IllegalArgumentException.class, () -> HookEvent.fromYaml(name), name);
        }

        // A matcher must match the whole tool name, so "shellx" and "my_shell" fail; patterns are
        // regexes, and a null name never matches.
        assertTrue(new HookMatcher("shell").matches("shell"));
        assertFalse(new HookMatcher("shell").matches("shellx"));
        assertFalse(new HookMatcher("shell").matches("my_shell"));
        assertTrue(new HookMatcher("file_.*").matches("file_read"));
        assertFalse(new HookMatcher("file_.*").matches(null));
    }
}
