/*
 * Drives a running TnsServer over WebSocket, with each test binding its own session id so that no
 * state is shared between tests. Client wraps a socket, takes the session capability from the
 * first session_bound event, and tags every frame it sends with its session id. until collects
 * events in order up to the first event of a given type, and await keeps only that last event. The
 * configured model echoes chat text and turns "call <tool> {json}" messages into tool calls. Tool,
 * approval, audit and MCP events can therefore be read from the same event stream. One shared
 * server is used, except in the idle test, which starts its own.
 */
package com.zalsavan.server;

import static com.zalsavan.server.TestSupport.baseUrl;
import static com.zalsavan.server.TestSupport.http;
import static com.zalsavan.server.TestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.server.TestSupport.Ws;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WebSocket jobs on a running server: binding, team, chat, tools, approval, MCP, knowledge. */
class WsChatTest {

    /**
     * A file under target that the approval test deletes through shell rm; stop removes it in case
     * a test left it behind.
     */
    static final Path VICTIM = Path.of("target", "ws-test-victim.txt");
    /**
     * Shared by every test in the class: started once before all of them and stopped after all of
     * them.
     */
    static TnsServer server;

    @BeforeAll
    static void start() {
        // The builder callback changes nothing, so the server runs with its defaults.
        server = TestSupport.startServer(b -> { });
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop();
        Files.deleteIfExists(VICTIM);
    }

    @Test
    void bindingPingAndFrameChecks() {
        Client c = open("bind-s");
        assertFalse(c.capability.isBlank());
        c.ws.sendRaw("ping");
        c.ws.sendRaw("{\"v\":2,\"type\":\"kb_list\",\"sessionId\":\"bind-s\"}");
        // Collects everything up to the first error. Exactly one event means the bare "ping" got
        // no reply, and the v:2 frame drew PROTOCOL_MISMATCH.
        List<JsonNode> events = c.until("error");
        assertEquals(1, events.size(), "ping must not answer: " + events);
        assertEquals("PROTOCOL_MISMATCH", events.getFirst().path("code").asText());

        // The socket is bound to bind-s, so a frame naming another session is refused.
        c.ws.send("kb_list", "other-s");
        assertEquals("FORBIDDEN_SESSION", c.await("error").path("code").asText());
        c.ws.sendRaw("{not json");
        assertEquals("PARSE_ERROR", c.await("error").path("code").asText());
        c.close();
    }

    @Test
    void upgradeChecksCapabilityAndOrigin() {
        Client c = open("gate-s");
        String url = url("gate-s");
        // gate-s is already bound by c, so an upgrade with no capability, or with a wrong one in
        // the header, gets 403.
        assertEquals(403, ServerHttpTest.refusedUpgrade(url));
        assertEquals(403, ServerHttpTest.refusedUpgrade(url, "X-Session-Capability", "forged"));
        // Giving the capability from session_bound as a query parameter admits a second socket to
        // the same session.
        Ws second = Ws.connect(url + "&capability=" + c.capability);
        second.send("set_autonomy", "gate-s", "level", "CAUTIOUS");
        assertEquals("CAUTIOUS", second.await("autonomy_changed").path("level").asText());
        c.await("autonomy_changed"); // both sockets of the session hear it
        second.close();
        c.close();

        // Origins that are not a localhost origin are refused, including a host that only starts
        // with "localhost" and the literal "null"; a localhost origin with a port is accepted.
        assertEquals(403, ServerHttpTest.refusedUpgrade(url("origin-s"), "Origin", "http://evil.example"));
        assertEquals(403, ServerHttpTest.refusedUpgrade(url("origin-s"), "Origin", "http://localhost.evil.com"));
        assertEquals(403, ServerHttpTest.refusedUpgrade(url("origin-s"), "Origin", "null"));
        open("origin-s", "Origin", "http://localhost:5173").close();
    }

    @Test
    void agentAddWithRolesProviderAndModelThenRemove() {
        Client c = open("team-s");
        // A bare role gets that role's preset goal and tools. With no provider or model given, the
        // agent takes "ollama" and "test-model".
        c.send("agent_add", "role", "developer");
        JsonNode dev = c.await("team_update").path("agents").path(0);
        assertEquals("developer", dev.path("role").asText());
        assertTrue(dev.path("goal").asText().startsWith("Write clean"), dev.toString());
        assertTrue(texts(dev.path("tools")).containsAll(
                List.of("shell", "file_read", "file_write", "git", "git_write")), dev.toString());
        assertEquals("ollama", dev.path("provider").asText());
        assertEquals("test-model", dev.path("model").asText());
        assertEquals("idle", c.await("agent_state").path("status").asText());

        // Several roles can be given as objects. The agent's id then starts with its name and a
        // dash.
        c.send("agent_add", "name", "duo",
                "roles", List.of(Map.of("name", "developer"), Map.of("name", "reviewer")));
        JsonNode duo = c.await("team_update").path("agents").path(1);
        assertTrue(duo.path("id").asText().startsWith("duo-"), duo.toString());
        assertEquals(List.of("developer", "reviewer"), texts(duo.path("roles")));

        // An explicit provider and model override the defaults.
        c.send("agent_add", "role", "coder", "provider", "ollama", "model", "llama-x");
        assertEquals("llama-x", c.await("team_update").path("agents").path(2).path("model").asText());

        c.send("agent_remove", "agentId", dev.path("id").asText());
        // The update lists only the two agents that remain.
        JsonNode agents = c.await("team_update").path("agents");
        assertEquals(2, agents.size());
        assertFalse(agents.toString().contains(dev.path("id").asText()));
        c.close();
    }

    @Test
    void teamErrors() {
        Client c = open("team-err-s");
        // A chat before any agent exists is refused rather than queued.
        c.send("chat", "message", "hello");
        assertEquals("NO_AGENTS", c.await("error").path("code").asText());
        // An unknown provider fails the add, and the message names the provider.
        c.send("agent_add", "role", "developer", "provider", "acme-llm");
        JsonNode failed = c.await("error");
        assertEquals("AGENT_ADD_FAILED", failed.path("code").asText());
        assertTrue(failed.path("message").asText().contains("acme-llm"));
        // An agent_add with a goal but no role also fails.
        c.send("agent_add", "goal", "no role given");
        assertEquals("AGENT_ADD_FAILED", c.await("error").path("code").asText());
        c.send("agent_remove", "agentId", "ghost-12345678");
        assertEquals("AGENT_NOT_FOUND", c.await("error").path("code").asText());
        c.close();
    }

    @Test
    void chatStreamsTokensBetweenThinkingAndIdle() {
        Client c = withAgent("chat-s");
        List<JsonNode> events = c.chat("hello brave world");
        // The stream up to done opens with the thinking state, and the first token follows right
        // after it.
        assertEquals("thinking", events.getFirst().path("status").asText(), events.toString());
        assertEquals("token", events.get(1).path("type").asText());
        assertTrue(text(events).startsWith("hello brave world"), text(events));
        // The idle state comes after done, so it is awaited separately.
        assertEquals("idle", c.await("agent_state").path("status").asText());
        c.close();
    }

    @Test
    void retrievedKnowledgeReachesThePrompt() {
        Client c = withAgent("rag-s");
        String question = "where do quokkas live";
        // The echoed reply carries a "[system prompt: N chars]" marker. After the 43-character
        // fact is added, a prompt of 500 chars must grow to at least 543, which shows that
        // retrieval put the fact into the prompt.
        int before = systemPromptChars(c.chat(question));
        String fact = "Quokkas live on Rottnest Island near Perth.";
        c.send("kb_add", "content", fact);
        c.await("kb_added");
        int after = systemPromptChars(c.chat(question));
        assertTrue(after >= before + fact.length(), before + " -> " + after);
        c.close();
    }

    @Test
    void setAutonomyLevels() {
        Client c = open("autonomy-s");
        // Every valid level is echoed back in autonomy_changed.
        for (String level : List.of("FULL_AUTO", "SUPERVISED", "CAUTIOUS", "MANUAL")) {
            c.send("set_autonomy", "level", level);
            assertEquals(level, c.await("autonomy_changed").path("level").asText());
        }
        c.send("set_autonomy", "level", "bogus");
        assertEquals("INVALID_AUTONOMY", c.await("error").path("code").asText());
        c.close();
    }

    @Test
    void cancelEndsAChatWaitingForApproval() {
        Client c = withAgent("cancel-s");
        // Under MANUAL even ls waits for approval, so the chat stops at tool_approve_request.
        c.send("set_autonomy", "level", "MANUAL");
        c.await("autonomy_changed");
        c.send("chat", "message", "call shell {\"command\":\"ls\"}");
        c.await("tool_approve_request");
        // Cancelling instead of answering must end the chat with done and no tool_result.
        c.send("cancel");
        List<JsonNode> events = c.until("done");
        if (!types(events).contains("agent_state")) { // the ended chat task's idle state, before or after done
            events.addAll(c.until("agent_state"));
        }
        assertEquals("idle", find(events, "agent_state").path("status").asText());
        assertFalse(types(events).contains("tool_result"), events.toString());
        c.close();
    }

    @Test
    void fileReadRunsAndTheModelQuotesIt() throws IOException {
        Client c = withAgent("read-s");
        // The path is relative to the server's working directory. At the session's default level
        // this read is auto-approved.
        List<JsonNode> events = c.chat("call file_read {\"path\":\"pom.xml\"}");
        JsonNode start = find(events, "tool_start");
        assertEquals("file_read", start.path("tool").asText());
        assertEquals("pom.xml", start.path("args").path("path").asText());
        String pom = Files.readString(Path.of("pom.xml"));
        assertEquals(pom, find(events, "tool_result").path("result").asText());
        // Only a prefix of the file is compared against the echoed token text.
        assertTrue(text(events).startsWith("Tool file_read returned: " + pom.substring(0, 40)), text(events));
        assertEquals("auto_approved", find(events, "audit_entry").path("decision").asText());
        c.close();
    }

    @Test
    void supervisedApprovalRejectApproveAlways() throws IOException {
        Client c = withAgent("approve-s");
        // An rm through shell is rated high risk and waits for a decision at the default level.
        String rm = "call shell {\"command\":\"rm " + VICTIM + "\"}";
        Files.writeString(VICTIM, "victim");
        assertEquals("rejected", decide(c, rm, "reject"));
        assertTrue(Files.exists(VICTIM));
        assertEquals("approved", decide(c, rm, "approve"));
        assertFalse(Files.exists(VICTIM));

        Files.writeString(VICTIM, "victim");
        // "always" approves this call. The following identical rm then runs without a request and
        // is audited as trusted.
        assertEquals("approved", decide(c, rm, "always"));
        assertFalse(Files.exists(VICTIM));
        Files.writeString(VICTIM, "victim");
        List<JsonNode> trusted = c.chat(rm);
        assertFalse(types(trusted).contains("tool_approve_request"));
        assertEquals("trusted", find(trusted, "audit_entry").path("decision").asText());
        assertFalse(Files.exists(VICTIM));
        c.close();
    }

    @Test
    void escalationOutsideWritesAndManualApproval(@TempDir Path outside) {
        Client c = withAgent("refuse-s");
        // sudo is refused outright: an error and a rejected audit entry, and no tool_start.
        List<JsonNode> sudo = c.chat("call shell {\"command\":\"sudo ls\"}");
        assertEquals("TOOL_REJECTED", find(sudo, "error").path("code").asText());
        assertEquals("rejected", find(sudo, "audit_entry").path("decision").asText());
        assertFalse(types(sudo).contains("tool_start"), sudo.toString());

        Path escape = outside.resolve("escape.txt");
        // The write to a temp directory outside the working directory still yields a tool_result,
        // but it reports the refusal and no file appears.
        List<JsonNode> write = c.chat("call file_write {\"path\":\"" + escape + "\",\"content\":\"x\"}");
        assertTrue(find(write, "tool_result").path("result").asText().contains("outside the working directory"));
        assertFalse(Files.exists(escape));

        c.send("set_autonomy", "level", "MANUAL");
        c.await("autonomy_changed");
        c.send("chat", "message", "call shell {\"command\":\"ls\"}");
        JsonNode ask = c.await("tool_approve_request");
        // Even a low-risk ls waits for approval under MANUAL. Once approved, it runs in the
        // working directory, which holds pom.xml.
        assertEquals("low", ask.path("risk").asText());
        c.send("tool_approve", "toolCallId", ask.path("toolCallId").asText(), "decision", "approve");
        assertTrue(find(c.until("done"), "tool_result").path("result").asText().contains("pom.xml"));
        c.close();
    }

    @Test
    void mcpToolCallGoesToTheClientAndBack() {
        Client c = withAgent("mcp-s");
        // The tool registered by the client is given to every agent, including the one added by
        // withAgent before the registration.
        c.send("mcp_tools", "tools", List.of(Map.of("server", "srv", "name", "weather",
                "description", "Weather for a city", "inputSchema",
                Map.of("type", "object", "properties", Map.of("city", Map.of("type", "string"))))));
        c.send("agent_add", "role", "helper");
        for (JsonNode agent : c.await("team_update").path("agents")) {
            assertTrue(texts(agent.path("tools")).contains("weather"), agent.toString());
        }

        // The call is sent to the client as mcp_call. The chat waits for an mcp_result with the
        // same toolCallId, whose result goes back to the model.
        c.send("chat", "message", "call weather {\"city\":\"Oslo\"}");
        JsonNode call = c.await("mcp_call");
        assertEquals("srv", call.path("server").asText());
        assertEquals("Oslo", call.path("args").path("city").asText());
        c.send("mcp_result", "toolCallId", call.path("toolCallId").asText(), "result", "sunny 21C");
        assertTrue(text(c.until("done")).contains("Tool weather returned: sunny 21C"));

        c.close();
    }

    @Test
    void knowledgeBaseAddSearchListRemove() {
        Client c = open("kb-s");
        // Metadata is stored with the document and returned with search hits.
        c.send("kb_add", "content", "Pelicans scoop fish with their bill pouch.", "metadata", Map.of("topic", "birds"));
        String pelican = c.await("kb_added").path("documentId").asText();
        c.send("kb_add", "content", "Granite is an igneous rock.");
        String granite = c.await("kb_added").path("documentId").asText();

        // Of the two documents, the pelican one must rank first for this query.
        c.send("kb_search", "query", "pelicans fish");
        JsonNode hit = c.await("kb_search_result").path("results").path(0);
        assertEquals(pelican, hit.path("documentId").asText());
        assertEquals("birds", hit.path("metadata").path("topic").asText());
        c.send("kb_list");
        JsonNode list = c.await("kb_list_result");
        assertEquals(2, list.path("totalCount").asInt());
        assertTrue(list.toString().contains(pelican) && list.toString().contains(granite), list.toString());

        c.send("kb_remove", "documentId", pelican);
        assertTrue(c.await("kb_removed").path("found").asBoolean());
        // Removing an id that is already gone answers found=false instead of an error.
        c.send("kb_remove", "documentId", pelican);
        assertFalse(c.await("kb_removed").path("found").asBoolean());
        c.send("kb_list");
        assertEquals(1, c.await("kb_list_result").path("totalCount").asInt());
        // Content made only of whitespace is rejected.
        c.send("kb_add", "content", "  ");
        assertEquals("KB_INVALID_INPUT", c.await("error").path("code").asText());
        c.close();
    }

    @Test
    void closingTheLastSocketReleasesTheSession() throws InterruptedException {
        Client c = open("release-s");
        c.send("kb_add", "content", "kept while a socket is open");
        c.await("kb_added");
        // The second socket joins the same session using the first socket's capability.
        Ws second = Ws.connect(url("release-s") + "&capability=" + c.capability);
        second.send("kb_list", "release-s");
        second.await("kb_list_result"); // joined
        c.close();
        // The server may notice the close only after a delay, so the connection count is polled
        // rather than read once.
        poll("the second socket to be the only connection",
                () -> json(http("GET", baseUrl(server) + "/health", null)).path("connections").asInt() == 1);
        // The session and its knowledge base survive while one socket remains.
        second.send("kb_list", "release-s");
        assertEquals(1, second.await("kb_list_result").path("totalCount").asInt());
        assertTrue(listed("release-s"));

        second.close();
        // Closing the last socket drops the session from /api/info.
        poll("the session to be released", () -> !listed("release-s"));
        Client again = open("release-s"); // the id and its capability are free again
        again.send("kb_list");
        // An empty list here shows the knowledge base was discarded with the released session.
        assertEquals(0, again.await("kb_list_result").path("totalCount").asInt());
        again.close();
    }

    @Test
    void idleServerStopsItselfAfterItsLastSocketCloses() throws InterruptedException {
        // A separate server with a one-second idle timeout, so stopping it leaves the shared
        // server running.
        TnsServer idle = TestSupport.startServer(b -> b.idleTimeout(Duration.ofSeconds(1)));
        String live = baseUrl(idle) + "/health/live";
        Ws ws = Ws.connect("ws://127.0.0.1:" + idle.getPort() + "/chat?sessionId=idle-s");
        ws.await("session_bound");
        Thread.sleep(1500); // past the timeout: an open socket keeps the server up
        assertEquals(200, http("GET", live, null).statusCode());
        ws.close();
        // answers turns a refused connection into false, so this waits until the server stops
        // listening.
        poll("the idle server to stop", () -> !answers(live));
    }

    // ---- helpers ----

    private static String url(String sessionId) {
        return "ws://127.0.0.1:" + server.getPort() + "/chat?sessionId=" + sessionId;
    }

    private static Client open(String sessionId, String... headers) {
        // Headers go into the upgrade request. The constructor blocks until session_bound arrives.
        return new Client(sessionId, Ws.connect(url(sessionId), headers));
    }

    private static Client withAgent(String sessionId) {
        Client c = open(sessionId);
        c.send("agent_add", "role", "assistant");
        // Waiting for agent_state also consumes the team_update sent before it, so a later chat
        // starts on a clean stream.
        c.await("agent_state");
        return c;
    }

    /** Chats a shell call that needs approval and answers it; returns the audited decision. */
    private static String decide(Client c, String message, String decision) {
        c.send("chat", "message", message);
        JsonNode ask = c.await("tool_approve_request");
        assertEquals("shell", ask.path("tool").asText());
        assertEquals("high", ask.path("risk").asText());
        c.send("tool_approve", "toolCallId", ask.path("toolCallId").asText(), "decision", decision);
        List<JsonNode> events = c.until("done");
        // A tool_result must appear exactly when the decision is anything other than reject.
        assertEquals(!decision.equals("reject"), types(events).contains("tool_result"), events.toString());
        return find(events, "audit_entry").path("decision").asText();
    }

    private static void poll(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses nanoTime, which wall-clock changes do not move. The condition is
        // rechecked every 20 ms for up to 5 s.
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "waited 5 s for " + what);
            Thread.sleep(20);
        }
    }

    private static boolean listed(String sessionId) {
        // Gathers every sessionId value in activeSessions, however deeply nested.
        return json(http("GET", baseUrl(server) + "/api/info", null)).path("activeSessions")
                .findValuesAsText("sessionId").contains(sessionId);
    }

    private static boolean answers(String url) {
        // A refused connection surfaces from http as UncheckedIOException, which is read as "not
        // answering".
        try {
            http("GET", url, null);
            return true;
        } catch (UncheckedIOException refused) {
            return false;
        }
    }

    private static int systemPromptChars(List<JsonNode> events) {
        // Finds the prompt-size marker in the joined token text; the assertion fails when the
        // marker is missing.
        Matcher m = Pattern.compile("\\[system prompt: (\\d+) chars]").matcher(text(events));
        assertTrue(m.find(), text(events));
        return Integer.parseInt(m.group(1));
    }

    private static String text(List<JsonNode> events) {
        StringBuilder text = new StringBuilder();
        // Joins the content of token events only, in arrival order.
        events.stream().filter(e -> e.path("type").asText().equals("token"))
                .forEach(e -> text.append(e.path("content").asText()));
        return text.toString();
    }

    private static List<String> types(List<JsonNode> events) {
        return events.stream().map(e -> e.path("type").asText()).toList();
    }

    private static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        array.forEach(n -> out.add(n.asText()));
        return out;
    }

    private static JsonNode find(List<JsonNode> events, String type) {
        // Takes the first event of the type; when none exists, the failure prints the whole list.
        int i = types(events).indexOf(type);
        assertTrue(i >= 0, "no " + type + " in " + events);
        return events.get(i);
    }

    /** A socket bound to one session that keeps its events in order. */
    private static final class Client {
        final String id;
        final Ws ws;
        final String capability;

        Client(String id, Ws ws) {
            this.id = id;
            this.ws = ws;
            // Consumes the session_bound event in the constructor, so later awaits never see it.
            this.capability = await("session_bound").path("capability").asText();
        }

        void send(String type, Object... fields) {
            // Ws.send puts this client's session id into every frame.
            ws.send(type, id, fields);
        }

        List<JsonNode> until(String type) {
            return ws.until(type);
        }

        JsonNode await(String type) {
            // until ends at the first event of the type, so its last element is that event; events
            // before it are dropped.
            return until(type).getLast();
        }

        List<JsonNode> chat(String message) {
            // Returns every event of the turn, up to and including done.
            send("chat", "message", message);
            return until("done");
        }

        void close() {
            ws.close();
        }
    }
}
