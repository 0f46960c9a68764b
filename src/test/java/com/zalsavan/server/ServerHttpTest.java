package com.zalsavan.server;

import static com.zalsavan.server.TestSupport.JSON;
import static com.zalsavan.server.TestSupport.baseUrl;
import static com.zalsavan.server.TestSupport.http;
import static com.zalsavan.server.TestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.idempotency.IdempotencyEntry;
import com.zalsavan.idempotency.IdempotencyStore;
import com.zalsavan.idempotency.InMemoryIdempotencyStore;
import com.zalsavan.quality.observability.health.HealthRegistry;
import com.zalsavan.quality.observability.health.HealthStatus;
import com.zalsavan.server.TestSupport.Ws;
import com.zalsavan.server.security.AuthConfig;
import com.zalsavan.server.security.WorkspaceConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP jobs on a running server: health, info, auth, capabilities, indexing, search, audit. */
class ServerHttpTest {

    static final String CAP = "X-Session-Capability";
    @TempDir
    static Path workspace;
    static TnsServer server;
    static String base;

    /** Makes the store's next lookup miss, as when a retry looks just before the first request stores. */
    static final AtomicBoolean missNextLookup = new AtomicBoolean();

    /** Capability of the session last bound by {@link #bind}. */
    String cap;

    @BeforeAll
    static void start() {
        server = TestSupport.startServer(b -> b.workspaceConfig(WorkspaceConfig.roots(workspace))
                .idempotencyStore(new IdempotencyStore() {
                    final IdempotencyStore store = new InMemoryIdempotencyStore();
                    public Optional<IdempotencyEntry> get(String key) {
                        return missNextLookup.getAndSet(false) ? Optional.empty() : store.get(key);
                    }
                    public void put(String key, IdempotencyEntry entry, Duration ttl) {
                        store.put(key, entry, ttl);
                    }
                }));
        base = baseUrl(server);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void healthProbesAndInfo() {
        Ws ws = bind("health-s");
        ws.send("set_autonomy", "health-s", "level", "CAUTIOUS"); // creates the session
        ws.await("autonomy_changed");

        HttpResponse<String> health = http("GET", base + "/health", null);
        assertEquals(200, health.statusCode());
        JsonNode summary = json(health);
        assertEquals("UP", summary.path("status").asText());
        assertEquals(VersionInfo.VERSION, summary.path("version").asText());
        assertTrue(summary.path("uptime").asLong(-1) >= 0, health.body());
        assertTrue(summary.path("sessions").asInt() >= 1, health.body());
        assertTrue(summary.path("connections").asInt() >= 1, health.body());
        for (String path : new String[] {"/health/live", "/healthz", "/health/ready", "/readyz"}) {
            HttpResponse<String> probe = http("GET", base + path, null);
            assertEquals(200, probe.statusCode(), path);
            assertEquals("UP", json(probe).path("status").asText(), path);
        }
        assertEquals("UP", json(http("GET", base + "/readyz", null)).at("/checks/server").asText());

        JsonNode info = json(http("GET", base + "/api/info", null));
        assertEquals("zalsavan-server", info.path("name").asText());
        assertEquals(VersionInfo.VERSION, info.path("version").asText());
        assertEquals("v1", info.path("protocol").asText());
        Instant.parse(info.path("startedAt").asText());
        assertTrue(info.path("activeSessions").findValuesAsText("sessionId").contains("health-s"), info.toString());
        ws.close();
    }

    @Test
    void degradedComponentFailsHealthButNotReadiness() {
        HealthRegistry registry = new HealthRegistry();
        registry.register("store", () -> HealthStatus.DEGRADED);
        TnsServer degraded = TestSupport.startServer(b -> b.healthRegistry(registry));
        try {
            HttpResponse<String> health = http("GET", baseUrl(degraded) + "/health", null);
            assertEquals(503, health.statusCode());
            assertEquals("DEGRADED", json(health).at("/components/store").asText());
            assertEquals(200, http("GET", baseUrl(degraded) + "/health/ready", null).statusCode());
        } finally {
            degraded.stop();
        }
    }

    @Test
    void bearerTokenGuardsRestAndUpgradeButNotHealth() {
        TnsServer guarded = TestSupport.startServer(b -> b.authConfig(AuthConfig.withToken("t")));
        try {
            String url = baseUrl(guarded);
            HttpResponse<String> anonymous = http("GET", url + "/api/info", null);
            assertEquals(401, anonymous.statusCode());
            assertEquals("UNAUTHENTICATED", json(anonymous).path("code").asText());
            assertEquals(401, http("GET", url + "/api/info", null, "Authorization", "Bearer x").statusCode());
            assertEquals(200, http("GET", url + "/api/info", null, "Authorization", "Bearer t").statusCode());
            for (String path : new String[] {"/health", "/health/live", "/healthz", "/health/ready", "/readyz"}) {
                assertEquals(200, http("GET", url + path, null).statusCode(), path);
            }

            String chat = "ws://127.0.0.1:" + guarded.getPort() + "/chat?sessionId=auth-s";
            assertEquals(401, refusedUpgrade(chat));
            Ws.connect(chat, "Authorization", "Bearer t").await("session_bound");
        } finally {
            guarded.stop();
        }
    }

    @Test
    void sessionCapabilityIsMintedOnceAndThenRequired() throws IOException {
        Path dir = Files.createDirectories(workspace.resolve("cap"));
        HttpResponse<String> first = index("cap-s", dir);
        assertEquals(200, first.statusCode(), first.body());
        cap = first.headers().firstValue(CAP).orElseThrow();

        String status = base + "/api/index/status?sessionId=cap-s";
        for (HttpResponse<String> refused : new HttpResponse[] {
                http("GET", status, null), http("GET", status, null, CAP, cap + "x"),
                post("/api/index", Map.of("sessionId", "cap-s", "path", dir.toString()))}) {
            assertEquals(403, refused.statusCode(), refused.body());
            assertEquals("FORBIDDEN_SESSION", json(refused).path("code").asText());
            assertTrue(refused.headers().firstValue(CAP).isEmpty());
        }
        assertEquals(200, http("GET", status, null, CAP, cap).statusCode());
    }

    @Test
    void indexSearchReindexAndClear() throws IOException {
        Path docs = Files.createDirectories(workspace.resolve("docs"));
        Files.writeString(docs.resolve("a.txt"), "alpha apples grow in the orchard");
        Files.writeString(docs.resolve("b.txt"), "the zebra grazes on the savanna");
        Files.writeString(docs.resolve("c.txt"), "copper kettles whistle loudly");
        Ws ws = bind("index-s");

        assertEquals(200, index("index-s", docs).statusCode());
        assertEquals(docs.toRealPath().toString(), ws.await("index_start").path("path").asText());
        ws.await("index_progress");
        assertEquals(3, ws.await("index_done").path("fileCount").asInt());
        JsonNode status = status("index-s");
        assertEquals(3, status.path("fileCount").asInt());
        assertTrue(status.path("chunkCount").asInt() >= 3, status.toString());
        assertTrue(search("index-s", "zebra").path(0).path("content").asText().contains("zebra"));

        Files.writeString(docs.resolve("a.txt"), "alpha giraffe stretches its neck");
        Files.delete(docs.resolve("c.txt"));
        index("index-s", docs);
        assertEquals(2, ws.await("index_done").path("fileCount").asInt());
        assertEquals(2, status("index-s").path("fileCount").asInt());
        assertTrue(search("index-s", "giraffe").path(0).path("content").asText().contains("giraffe"));
        String stale = search("index-s", "kettles apples").toString();
        assertFalse(stale.contains("kettles") || stale.contains("apples"), stale);

        assertEquals(200, http("DELETE", base + "/api/index?sessionId=index-s", null, CAP, cap).statusCode());
        assertEquals(0, status("index-s").path("fileCount").asInt());
        assertEquals(0, status("index-s").path("chunkCount").asInt());
        assertTrue(search("index-s", "zebra").isEmpty());
        ws.close();
    }

    @Test
    void indexRefusesPathsOutsideTheWorkspace(@TempDir Path outside) throws IOException {
        Path link = Files.createSymbolicLink(workspace.resolve("escape"), outside);
        Path dangling = Files.createSymbolicLink(workspace.resolve("dangling"), outside.resolve("gone"));
        Ws ws = bind("jail-s");
        for (Path path : new Path[] {outside, link, link.resolve("new/deeper"), dangling, dangling.resolve("x/y"),
                workspace.resolve("..")}) {
            HttpResponse<String> refused = index("jail-s", path);
            assertEquals(400, refused.statusCode(), path.toString());
            assertEquals("OUTSIDE_WORKSPACE", json(refused).path("code").asText());
        }
        ws.close();
    }

    @Test
    void idempotencyKeyReplaysTheFirstAnswer() throws IOException {
        Path dir = Files.createDirectories(workspace.resolve("idem"));
        Files.writeString(dir.resolve("otter.txt"), "the otter floats on its back");
        Ws ws = bind("idem-s");
        index("idem-s", dir);
        ws.await("index_done");

        Map<String, Object> query = Map.of("sessionId", "idem-s", "query", "otter", "k", 3);
        HttpResponse<String> first = post("/api/search", query, CAP, cap, "Idempotency-Key", "k1");
        assertTrue(first.body().contains("otter"), first.body());
        http("DELETE", base + "/api/index?sessionId=idem-s", null, CAP, cap);

        HttpResponse<String> retry = post("/api/search", query, CAP, cap, "Idempotency-Key", "k1");
        assertEquals(200, retry.statusCode());
        assertEquals(first.body(), retry.body());
        assertFalse(post("/api/search", query, CAP, cap).body().contains("otter")); // index now empty
        missNextLookup.set(true);
        assertEquals(first.body(), post("/api/search", query, CAP, cap, "Idempotency-Key", "k1").body());

        HttpResponse<String> reused = post("/api/search", Map.of("sessionId", "idem-s", "query", "seal"),
                CAP, cap, "Idempotency-Key", "k1");
        assertEquals(409, reused.statusCode());
        assertEquals("IDEMPOTENCY_KEY_REUSED", json(reused).path("code").asText());
        ws.close();
    }

    @Test
    void auditListsTheSessionsToolDecisions() {
        Ws ws = bind("audit-s");
        ws.send("agent_add", "audit-s", "role", "assistant");
        ws.await("team_update");
        ws.send("chat", "audit-s", "message", "call file_read {\"path\":\"pom.xml\"}");
        ws.await("done");

        HttpResponse<String> audit = http("GET", base + "/api/audit?sessionId=audit-s", null, CAP, cap);
        assertEquals(200, audit.statusCode());
        JsonNode entry = json(audit).path("entries").path(0);
        assertEquals("file_read", entry.path("tool").asText());
        assertEquals("auto_approved", entry.path("decision").asText());
        assertEquals("low", entry.path("risk").asText());
        assertTrue(entry.path("summary").asText().contains("pom.xml"), entry.toString());
        ws.close();
    }

    @Test
    void embeddedServerStartsAndStops() {
        TnsServer embedded = TestSupport.startServer(b -> { });
        String live = baseUrl(embedded) + "/health/live";
        assertTrue(embedded.isRunning());
        assertEquals(200, http("GET", live, null).statusCode());

        embedded.stop();
        assertThrows(UncheckedIOException.class, () -> http("GET", live, null));
        assertFalse(embedded.isRunning());
    }

    // ---- helpers ----

    private Ws bind(String sessionId) {
        Ws ws = Ws.connect("ws://127.0.0.1:" + server.getPort() + "/chat?sessionId=" + sessionId);
        cap = ws.await("session_bound").path("capability").asText();
        return ws;
    }

    /** Status code of a refused WebSocket upgrade; fails if the upgrade succeeds. */
    static int refusedUpgrade(String url, String... headers) {
        CompletionException refused = assertThrows(CompletionException.class, () -> Ws.connect(url, headers));
        return ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode();
    }

    private static HttpResponse<String> post(String path, Map<String, ?> body, String... headers) {
        try {
            return http("POST", base + path, JSON.writeValueAsString(body), headers);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** POST /api/index, presenting the capability when there is one. */
    private HttpResponse<String> index(String sessionId, Path dir) {
        Map<String, String> body = Map.of("sessionId", sessionId, "path", dir.toString());
        return cap == null ? post("/api/index", body) : post("/api/index", body, CAP, cap);
    }

    private JsonNode status(String sessionId) {
        return json(http("GET", base + "/api/index/status?sessionId=" + sessionId, null, CAP, cap));
    }

    private JsonNode search(String sessionId, String query) {
        HttpResponse<String> response = post("/api/search", Map.of("sessionId", sessionId, "query", query), CAP, cap);
        assertEquals(200, response.statusCode(), response.body());
        return json(response).path("results");
    }
}
