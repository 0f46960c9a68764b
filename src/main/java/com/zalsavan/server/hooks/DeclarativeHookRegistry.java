package com.zalsavan.server.hooks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.execution.ToolCallListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of declarative hook configurations loaded from YAML.
 *
 * <p>Parses hook definitions from a YAML InputStream, validates them,
 * and provides a {@link ToolCallListener} adapter that wires hooks into
 * the agent's execution pipeline.</p>
 *
 * <h3>Design constraints:</h3>
 * <ul>
 *   <li>{@link ToolCallListener#onToolCallComplete} must not block —
 *       hook execution is synchronous but should be fast.</li>
 *   <li>Variable substitution supports: ${tool}, ${agent}, ${event}, ${success}, ${latencyMs}, ${error}</li>
 * </ul>
 */
public final class DeclarativeHookRegistry {

    private static final Logger logger = LoggerFactory.getLogger(DeclarativeHookRegistry.class);
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    private final List<HookConfig> hooks;
    private final EnumMap<HookEvent, List<HookConfig>> hooksByEvent;
    private final HookExecutor executor;

    private DeclarativeHookRegistry(List<HookConfig> hooks, HookExecutor executor) {
        // The copy rejects null elements with NullPointerException, and later changes to the
        // caller's list do not affect this registry.
        this.hooks = List.copyOf(hooks);
        this.executor = executor;
        this.hooksByEvent = new EnumMap<>(HookEvent.class);
        for (HookConfig hook : hooks) {
            // Per-event lists keep the order of the input list, which is the order in which hooks
            // fire.
            hooksByEvent.computeIfAbsent(hook.event(), k -> new ArrayList<>()).add(hook);
        }
    }

    /**
     * Parses hook configurations from a YAML input stream.
     *
     * <p>Expected YAML format:</p>
     * <pre>{@code
     * hooks:
     *   - event: preToolUse
     *     matcher: "shell"
     *     action:
     *       type: command
     *       command: "echo 'tool: ${tool}'"
     * }</pre>
     *
     * <p>Invalid hook definitions are skipped; if the YAML cannot be parsed,
     * an empty registry is returned.</p>
     *
     * @param yamlInput the YAML input stream
     * @return a configured hook registry
     */
    public static DeclarativeHookRegistry fromYaml(InputStream yamlInput) {
        return fromYaml(yamlInput, new DeclarativeHookExecutor());
    }

    /**
     * Parses hook configurations from a YAML input stream with a custom executor.
     *
     * @param yamlInput the YAML input stream
     * @param executor  the hook executor
     * @return a configured hook registry, empty if the YAML cannot be parsed
     */
    public static DeclarativeHookRegistry fromYaml(InputStream yamlInput, HookExecutor executor) {
        try {
            // Any parse failure, including a "hooks" value that is not a list of maps, is caught
            // below and yields an empty registry instead of an exception.
            Map<String, List<Map<String, Object>>> root = YAML_MAPPER.readValue(yamlInput,
                    new TypeReference<Map<String, List<Map<String, Object>>>>() {});

            List<Map<String, Object>> rawHooks = root.get("hooks");
            if (rawHooks == null || rawHooks.isEmpty()) {
                logger.info("No hooks found in YAML config");
                return new DeclarativeHookRegistry(Collections.emptyList(), executor);
            }

            List<HookConfig> configs = new ArrayList<>(rawHooks.size());
            for (Map<String, Object> raw : rawHooks) {
                // Each definition is parsed on its own, so one bad entry is logged and skipped
                // without dropping the others.
                try {
                    configs.add(parseHook(raw));
                } catch (Exception e) {
                    logger.warn("Skipping invalid hook definition: {}, error: {}", raw, e.getMessage());
                }
            }

            logger.info("Loaded {} declarative hooks from YAML", configs.size());
            return new DeclarativeHookRegistry(configs, executor);
        } catch (Exception e) {
            logger.error("Failed to parse hooks YAML: {}", e.getMessage());
            return new DeclarativeHookRegistry(Collections.emptyList(), executor);
        }
    }

    /**
     * Creates a hook registry from a list of pre-built hook configs.
     *
     * @param hooks the hook configurations
     * @return a configured hook registry
     */
    public static DeclarativeHookRegistry of(List<HookConfig> hooks) {
        return new DeclarativeHookRegistry(hooks, new DeclarativeHookExecutor());
    }

    /**
     * Creates a hook registry from a list of pre-built hook configs with a custom executor.
     */
    public static DeclarativeHookRegistry of(List<HookConfig> hooks, HookExecutor executor) {
        return new DeclarativeHookRegistry(hooks, executor);
    }

    /**
     * Applies hooks to an Agent by wiring the hook-based ToolCallListener
     * and firing the ON_START hooks.
     *
     * <p>Sets the agent's ToolCallListener. If the agent already has a listener,
     * it will be replaced.</p>
     *
     * @param agent the agent to wire hooks into
     */
    public void applyTo(Agent agent) {
        // With no hooks the agent keeps its existing listener, and no ON_START event fires.
        if (hooks.isEmpty()) {
            return; // Nothing to do
        }

        // Any listener the agent already had is replaced; the two are not chained.
        agent.setToolCallListener(createToolCallListener());
        // The ON_START context carries only "agent", so other placeholders in its actions stay
        // unsubstituted.
        fireEvent(HookEvent.ON_START, Map.of("agent", agent.getId()));
        logger.info("Applied {} declarative hooks to agent {}", hooks.size(), agent.getId());
    }

    /**
     * Manually fires all hooks for a given event.
     *
     * @param event   the event to fire
     * @param context template variables for substitution
     */
    public void fireEvent(HookEvent event, Map<String, String> context) {
        List<HookConfig> matching = hooksByEvent.getOrDefault(event, Collections.emptyList());
        for (HookConfig hook : matching) {
            // matchesContext returns true for events other than PRE_TOOL_USE and POST_TOOL_USE, so
            // their matchers are ignored. A tool event with no "tool" key still fires.
            if (hook.matcher() != null && !matchesContext(hook, context)) {
                continue;
            }
            executor.execute(hook.action(), context);
        }
    }

    /**
     * Manually fires hooks for a tool-related event, with matcher support.
     *
     * @param event    the event type
     * @param toolName the tool name for matcher evaluation
     * @param extraContext additional context variables
     */
    public void fireToolEvent(HookEvent event, String toolName, Map<String, String> extraContext) {
        List<HookConfig> matching = hooksByEvent.getOrDefault(event, Collections.emptyList());
        for (HookConfig hook : matching) {
            if (hook.matcher() != null && !hook.matcher().matches(toolName)) {
                continue;
            }
            // The context is copied because callers pass immutable Map.of maps. "tool" is put last
            // so it overrides any "tool" in extraContext.
            Map<String, String> context = new HashMap<>(extraContext);
            context.put("tool", toolName);
            executor.execute(hook.action(), context);
        }
    }

    /** Returns all configured hooks. */
    public List<HookConfig> getHooks() {
        return hooks;
    }

    /** Returns the hooks configured for a given event. */
    public List<HookConfig> getHooksForEvent(HookEvent event) {
        return hooksByEvent.getOrDefault(event, Collections.emptyList());
    }

    // === ToolCallListener builder ===

    /**
     * Creates a ToolCallListener that fires configured hooks
     * for tool start, tool completion and tool failure.
     */
    ToolCallListener createToolCallListener() {
        return new ToolCallListener() {
            @Override
            public void onToolCallStart(String toolName, Map<String, Object> arguments) {
                fireToolEvent(HookEvent.PRE_TOOL_USE, toolName,
                        Map.of("event", "preToolUse"));
            }

            @Override
            public void onToolCallComplete(String toolName, Object result,
                                            boolean success, long latencyMs) {
                // This map is immutable, which is why the error context below copies it before
                // adding keys.
                Map<String, String> context = Map.of(
                        "event", "postToolUse",
                        "success", String.valueOf(success),
                        "latencyMs", String.valueOf(latencyMs)
                );
                // POST_TOOL_USE always fires, on success or failure, and before ON_ERROR.
                fireToolEvent(HookEvent.POST_TOOL_USE, toolName, context);

                // ON_ERROR goes through fireEvent, so its matchers are not checked against the
                // tool name. "error" holds the result's toString, or "unknown" when the result is
                // null.
                if (!success) {
                    Map<String, String> errorContext = new HashMap<>(context);
                    errorContext.put("tool", toolName);
                    errorContext.put("error", result != null ? result.toString() : "unknown");
                    fireEvent(HookEvent.ON_ERROR, errorContext);
                }
            }
        };
    }

    // === Matching and YAML parsing ===

    private boolean matchesContext(HookConfig hook, Map<String, String> context) {
        // For PRE_TOOL_USE and POST_TOOL_USE, the tool name should be in context
        if (hook.event() == HookEvent.PRE_TOOL_USE || hook.event() == HookEvent.POST_TOOL_USE) {
            String toolName = context.get("tool");
            return toolName == null || hook.matcher() == null
                    || hook.matcher().matches(toolName);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static HookConfig parseHook(Map<String, Object> raw) {
        // A field that is not a string, such as a number for event, throws ClassCastException.
        // fromYaml treats that like any other invalid definition and skips the hook.
        HookEvent event = HookEvent.fromYaml((String) raw.get("event"));

        HookMatcher matcher = null;
        Object matcherObj = raw.get("matcher");
        if (matcherObj != null) {
            // toString accepts non-string scalars, so matcher: 42 becomes the text "42".
            matcher = new HookMatcher(matcherObj.toString());
        }

        Map<String, Object> actionMap = (Map<String, Object>) raw.get("action");
        if (actionMap == null) {
            throw new IllegalArgumentException("Hook action is required");
        }

        HookActionType actionType = HookActionType.fromYaml((String) actionMap.get("type"));
        String command = (String) actionMap.get("command");
        String message = (String) actionMap.get("message");

        // HookAction's constructor rejects a COMMAND without a command or a LOG without a message,
        // and fromYaml then skips this hook.
        HookAction action = new HookAction(actionType, command, message);
        return new HookConfig(event, matcher, action);
    }
}
