/*
 * Tests the agent's tool loop against a scripted LLM fake that replays canned chunk lists and
 * records a snapshot of every message list it is sent. Assertions look at the chunks the agent
 * passes to its handler, the tool listener events, the liability outcomes and the messages fed
 * back to the model on later requests. JUnit builds a new instance for each test, so the echo
 * counter and the collected lists start empty in each one.
 */
package com.zalsavan.agents;

import static com.zalsavan.llm.ChatChunk.Type.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.accountability.*;
import com.zalsavan.agents.execution.ToolCallListener;
import com.zalsavan.annotations.Tool;
import com.zalsavan.knowledge.*;
import com.zalsavan.llm.*;
import com.zalsavan.rag.*;
import java.time.Instant;
import java.util.*;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class AgentTest {

    /** Answers with the next scripted chunks, throws when out of them; records each request. */
    static final class ScriptedLlm implements LLMClient {
        /**
         * Each streamChat call takes one answer; once they run out the fake throws "down", which
         * one test uses to make the model fail.
         */
        final Deque<List<ChatChunk>> answers = new ArrayDeque<>();
        final List<List<Map<String, Object>>> requests = new ArrayList<>();

        ScriptedLlm answer(ChatChunk... chunks) { answers.add(List.of(chunks)); return this; }
        public String getProviderName() { return "fake"; }
        public String getModel() { return "fake"; }
        public void streamChat(List<Map<String, Object>> messages, List<Map<String, Object>> tools,
                               Consumer<ChatChunk> handler) {
            // List.copyOf snapshots the messages, so what the agent appends later does not change
            // a recorded request.
            requests.add(List.copyOf(messages));
            if (answers.isEmpty()) throw new IllegalStateException("down");
            answers.removeFirst().forEach(handler);
        }
    }

    public static final class Echo {
        /**
         * Counts real executions, which tells a refused call from one that ran.
         */
        int runs;
        @Tool(name = "echo", description = "echoes", params = {"text"})
        public String echo(String text) { runs++; return "echoed:" + text; }
    }

    private final Echo echo = new Echo();
    /**
     * Filled by the liability sink with each record's outcome, in the order the records arrive.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final List<ChatChunk> seen = new ArrayList<>();

    private static ChatChunk call(String tool, String text) {
        return ChatChunk.toolCall(new ToolCall(tool, Map.of("text", text)));
    }

    /**
     * Every agent built here shares the same echo object, so runs keep counting across agents
     * within one test.
     */
    private Agent agent(ScriptedLlm llm, AuthorityScope scope) {
        return AgentBuilder.create().id("a1").llm(llm).toolPojos(echo).authorityScope(scope)
                .liabilitySink(r -> outcomes.add(r.outcome())).build();
    }

    private List<ChatChunk.Type> types() { return seen.stream().map(ChatChunk::getType).toList(); }

    /**
     * Returns the value under key for each message with that role, in request order.
     */
    private static List<Object> field(List<Map<String, Object>> request, String role, String key) {
        return request.stream().filter(m -> role.equals(m.get("role"))).map(m -> m.get(key)).toList();
    }

    @Test
    void toolLoopRunsOrRefusesCallsAndFeedsResultsBack() {
        // The first answer asks for two tool calls in one round, the second answers after their
        // results are fed back, and the third serves the next turn.
        ScriptedLlm llm = new ScriptedLlm()
                .answer(call("echo", "yes"), call("echo", "no"), ChatChunk.done())
                .answer(ChatChunk.content("fine"), ChatChunk.done())
                .answer(ChatChunk.content("again"), ChatChunk.done());
        Agent agent = agent(llm, null);
        List<String> events = new ArrayList<>();
        agent.setToolCallListener(new ToolCallListener() {
            public void onToolCallStart(String name, Map<String, Object> args) { events.add("start " + name); }
            public void onToolCallComplete(String name, Object result, boolean ok, long ms) {
                events.add("complete " + result + " " + ok);
            }
        });
        // The filter refuses the "no" call: echo does not run and the listener hears nothing of
        // it, but a "refused" tool message still goes back to the model.
        agent.setToolCallFilter((name, args) -> !"no".equals(args.get("text")));
        agent.streamChatWithTools("hi", seen::add);

        assertEquals(List.of(TOOL_CALL, TOOL_CALL, CONTENT, DONE), types());
        assertEquals(1, echo.runs);
        assertEquals(List.of("start echo", "complete echoed:yes true"), events);
        // Index 1 is the second model request, sent after the tools of the first round were
        // handled.
        List<Map<String, Object>> fedBack = llm.requests.get(1);
        List<Object> results = field(fedBack, "tool", "content");
        assertEquals("echoed:yes", results.get(0));
        assertTrue(results.get(1).toString().contains("refused"), results.toString());
        assertEquals(List.of("echo", "echo"), field(fedBack, "tool", "tool_name"));
        // Both calls travel back in a single assistant message's tool_calls.
        assertEquals(2, ((List<?>) field(fedBack, "assistant", "tool_calls").getFirst()).size());
        assertEquals(List.of("succeeded", "refused"), outcomes);

        agent.streamChatWithTools("next", seen::add); // the conversation is kept between turns
        List<Map<String, Object>> next = llm.requests.get(2);
        assertEquals(List.of("hi", "next"), field(next, "user", "content"));
        // The assistant turn that only called tools is kept with empty content.
        assertEquals(List.of("", "fine"), field(next, "assistant", "content"));
        assertEquals(results, field(next, "tool", "content"));

        llm = new ScriptedLlm().answer(call("echo", "yes"), ChatChunk.done()).answer(ChatChunk.done());
        // The scope's time lies one second in the past, so the echo call is refused with an
        // out_of_scope outcome.
        agent(llm, new AuthorityScope(null, Instant.now().minusSeconds(1))).streamChatWithTools("hi", seen::add);
        assertEquals(1, echo.runs, "an expired scope refuses every tool");
        assertTrue(field(llm.requests.get(1), "tool", "content").toString().contains("authority scope"));
        assertEquals(List.of("succeeded", "refused", "out_of_scope"), outcomes);
    }

    @Test
    void modelErrorsEndTheTurnWithErrorAndNoDone() {
        // An error chunk after partial content ends the turn without a DONE.
        agent(new ScriptedLlm().answer(ChatChunk.content("par"), ChatChunk.error("boom")), null)
                .streamChatWithTools("hi", seen::add);
        assertEquals(List.of(CONTENT, ERROR), types());

        seen.clear();
        // No answers are scripted, so streamChat throws and its message "down" becomes the ERROR
        // chunk's content.
        agent(new ScriptedLlm(), null).streamChatWithTools("hi", seen::add);
        assertEquals(List.of(ERROR), types());
        assertEquals("down", seen.getFirst().getContent());

        ScriptedLlm looping = new ScriptedLlm();
        // Every answer calls a tool again, so the loop hits MAX_TOOL_ROUNDS, running echo exactly
        // that many times and ending with ERROR instead of DONE.
        for (int i = 0; i < Agent.MAX_TOOL_ROUNDS; i++) looping.answer(call("echo", "again"), ChatChunk.done());
        seen.clear();
        agent(looping, null).streamChatWithTools("hi", seen::add);
        assertEquals(ERROR, types().getLast());
        assertFalse(types().contains(DONE));
        assertEquals(Agent.MAX_TOOL_ROUNDS, echo.runs);
    }

    @Test
    void knowledgeBindingFeedsTheSystemPromptOnlyForADeclaredSearchableSource() {
        KnowledgeBase kb = new InMemoryKnowledgeBase();
        kb.addDocument(Document.builder().content("The launch code is swordfish").build());
        List<String> prompts = new ArrayList<>();
        // Three cases: a binding to the declared searchable source "s", a binding to the
        // undeclared "other", and "s" declared with the flag false.
        for (var c : List.of(Map.entry("s", true), Map.entry("other", true), Map.entry("s", false))) {
            ScriptedLlm llm = new ScriptedLlm().answer(ChatChunk.done());
            Agent agent = AgentBuilder.create().id("k").llm(llm).knowledge(
                    new KnowledgeEntry(KnowledgeSourceConfig.memory("s"), c.getValue())).build();
            agent.setChatKnowledgeBinding(ChatKnowledgeBinding.live("k", c.getKey(), 3, kb));
            agent.streamChatWithTools("what is the launch code?", seen::add);
            // The system message of the agent's only request shows whether the knowledge search
            // reached the prompt.
            prompts.add((String) field(llm.requests.getFirst(), "system", "content").getFirst());
        }
        assertTrue(prompts.get(0).contains("swordfish"), prompts.get(0));
        assertFalse(prompts.get(1).contains("swordfish"), "undeclared source");
        assertFalse(prompts.get(2).contains("swordfish"), "declared but not searchable");
    }
}
