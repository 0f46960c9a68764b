package com.zalsavan.agents;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilityRecord;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.agents.execution.ToolCallFilter;
import com.zalsavan.agents.execution.ToolCallListener;
import com.zalsavan.annotations.Tool;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ToolCall;
import com.zalsavan.rag.ChatKnowledgeBinding;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.RetrievedContextRenderer;
import com.zalsavan.roles.Role;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An LLM agent with roles, tools and a conversation kept between turns. Built by
 * {@link AgentBuilder}.
 */
public final class Agent {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    /** Model rounds one user message may take before the loop stops. */
    static final int MAX_TOOL_ROUNDS = 10;

    private final String id;
    private final LLMClient llm;
    private final List<Role> roles;
    private final Map<String, DynamicToolMethod> tools = new LinkedHashMap<>();
    private final AgentPrincipal principal;
    private final AuthorityScope authorityScope;
    private final List<KnowledgeEntry> knowledge;
    private final LiabilitySink liabilitySink;
    private final List<Map<String, Object>> history = new ArrayList<>();

    private volatile ToolCallListener toolCallListener;
    private volatile ToolCallFilter toolCallFilter;
    private volatile ChatKnowledgeBinding chatKnowledgeBinding;

    Agent(AgentBuilder builder) {
        this.id = builder.id;
        this.llm = builder.llm;
        this.roles = List.copyOf(builder.roles);
        this.principal = builder.principal;
        this.authorityScope = builder.authorityScope;
        this.knowledge = List.copyOf(builder.knowledge);
        this.liabilitySink = builder.liabilitySink;
        for (Object pojo : builder.toolPojos) {
            for (Method method : pojo.getClass().getMethods()) {
                Tool tool = method.getAnnotation(Tool.class);
                if (tool != null) {
                    tools.put(tool.name(), toToolMethod(pojo, method, tool));
                }
            }
        }
        builder.dynamicTools.forEach(t -> tools.put(t.name(), t));
    }

    public String getId() {
        return id;
    }

    public LLMClient llm() {
        return llm;
    }

    /** The primary role, or null when the agent has none. */
    public Role getRole() {
        return roles.isEmpty() ? null : roles.getFirst();
    }

    /** All roles, primary first. */
    public List<Role> getRolesTemplate() {
        return roles;
    }

    /** The agent's tools in the function schema Ollama and OpenAI take. */
    public List<Map<String, Object>> getToolsForLLM() {
        return tools.values().stream()
                .map(t -> Map.<String, Object>of("type", "function", "function", Map.of(
                        "name", t.name(),
                        "description", t.description(),
                        "parameters", t.inputSchema())))
                .toList();
    }

    public void setToolCallListener(ToolCallListener listener) {
        this.toolCallListener = listener;
    }

    public void setToolCallFilter(ToolCallFilter filter) {
        this.toolCallFilter = filter;
    }

    /** Binds chat context; used only when the agent declared the binding's source. */
    public void setChatKnowledgeBinding(ChatKnowledgeBinding binding) {
        this.chatKnowledgeBinding = binding;
    }

    /**
     * Answers one user message, running the tools the model calls until it answers in text. The
     * handler gets CONTENT and TOOL_CALL chunks as they stream and DONE at the end, or ERROR when
     * the model fails. An interrupt ends the turn without either.
     */
    public synchronized void streamChatWithTools(String message, Consumer<ChatChunk> handler) {
        List<Map<String, Object>> turn = new ArrayList<>();
        turn.add(message("user", message));
        String systemPrompt = systemPrompt(message);
        for (int round = 0; round < MAX_TOOL_ROUNDS; round++) {
            List<Map<String, Object>> messages = new ArrayList<>();
            messages.add(message("system", systemPrompt));
            messages.addAll(history);
            messages.addAll(turn);
            StringBuilder text = new StringBuilder();
            List<ToolCall> calls = new ArrayList<>();
            ChatChunk[] error = {null};
            try {
                llm.streamChat(messages, getToolsForLLM(), chunk -> {
                    switch (chunk.getType()) {
                        case CONTENT -> {
                            text.append(chunk.getContent());
                            handler.accept(chunk);
                        }
                        case TOOL_CALL -> {
                            chunk.getToolCall().ifPresent(calls::add);
                            handler.accept(chunk);
                        }
                        case ERROR -> error[0] = chunk;
                        case DONE -> {
                        }
                    }
                });
            } catch (RuntimeException e) {
                logger.warn("LLM call failed for agent {}", id, e);
                error[0] = ChatChunk.error(e.getMessage());
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (error[0] != null) {
                handler.accept(error[0]);
                return;
            }
            Map<String, Object> answer = message("assistant", text.toString());
            if (!calls.isEmpty()) {
                answer.put("tool_calls", calls.stream()
                        .map(c -> Map.of("function", Map.of("name", c.getName(), "arguments", c.getArguments())))
                        .toList());
            }
            turn.add(answer);
            if (calls.isEmpty()) {
                history.addAll(turn);
                handler.accept(ChatChunk.done());
                return;
            }
            for (ToolCall call : calls) {
                Map<String, Object> result = message("tool", runTool(call));
                result.put("tool_name", call.getName());
                turn.add(result);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        }
        history.addAll(turn);
        handler.accept(ChatChunk.error("Stopped after " + MAX_TOOL_ROUNDS + " tool rounds"));
    }

    private String runTool(ToolCall call) {
        String name = call.getName();
        Map<String, Object> args = call.getArguments();
        DynamicToolMethod tool = tools.get(name);
        if (tool == null) {
            return "Error: unknown tool '" + name + "'";
        }
        if (authorityScope != null && !authorityScope.permits(name)) {
            report(name, args, "out_of_scope", 0);
            return "Error: tool '" + name + "' is outside this agent's authority scope";
        }
        ToolCallFilter filter = toolCallFilter;
        if (filter != null && !filter.isAllowed(name, args)) {
            report(name, args, "refused", 0);
            return "Tool call refused: '" + name + "' was not allowed to run";
        }
        ToolCallListener listener = toolCallListener;
        if (listener != null) {
            listener.onToolCallStart(name, args);
        }
        long start = System.nanoTime();
        String result;
        boolean success;
        try {
            result = String.valueOf(tool.invoke(args));
            success = true;
        } catch (RuntimeException e) {
            result = "Error: " + e.getMessage();
            success = false;
        }
        long latencyMs = (System.nanoTime() - start) / 1_000_000;
        if (listener != null) {
            listener.onToolCallComplete(name, result, success, latencyMs);
        }
        report(name, args, success ? "succeeded" : "failed", latencyMs);
        return result;
    }

    private void report(String tool, Map<String, Object> args, String outcome, long latencyMs) {
        if (liabilitySink != null) {
            liabilitySink.record(new LiabilityRecord(id, principal == null ? null : principal.id(),
                    tool, args, outcome, latencyMs, Instant.now()));
        }
    }

    private String systemPrompt(String userMessage) {
        StringBuilder prompt = new StringBuilder();
        for (Role role : roles) {
            prompt.append("You are the ").append(role.getName()).append(" agent.");
            if (role.getGoal() != null) {
                prompt.append(" Goal: ").append(role.getGoal());
            }
            if (role.getDomain() != null) {
                prompt.append(" Domain: ").append(role.getDomain()).append('.');
            }
            prompt.append('\n');
        }
        ChatKnowledgeBinding binding = chatKnowledgeBinding;
        if (binding != null && knowledge.stream().anyMatch(k -> k.searchable()
                && k.source().name().equals(binding.source()))) {
            String context = RetrievedContextRenderer.render(userMessage, binding.search(userMessage));
            if (!context.isEmpty()) {
                prompt.append('\n').append(context);
            }
        }
        return prompt.toString();
    }

    private static Map<String, Object> message(String role, String content) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    private static DynamicToolMethod toToolMethod(Object pojo, Method method, Tool tool) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (String param : tool.params()) {
            properties.put(param, Map.of("type", "string"));
        }
        Map<String, Object> schema = Map.of("type", "object", "properties", properties,
                "required", List.of(tool.params()));
        return new DynamicToolMethod(tool.name(), tool.description(), schema, args -> {
            Object[] values = new Object[tool.params().length];
            for (int i = 0; i < values.length; i++) {
                Object value = args.get(tool.params()[i]);
                if (value == null) {
                    throw new IllegalArgumentException("Missing argument '" + tool.params()[i] + "'");
                }
                values[i] = value.toString();
            }
            try {
                return method.invoke(pojo, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r
                        : new IllegalStateException(e.getCause().getMessage(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
