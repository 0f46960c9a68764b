/*
 * Builds and runs an embedded Javalin server that serves REST routes (health probes, info,
 * per-session RAG indexing and search, audit entries) and a /chat WebSocket. The private
 * constructor takes a Builder's settings and fills in defaults. It refuses a non-loopback bind
 * that has no auth, then wires the session manager, connection manager, idle-shutdown manager,
 * capability gates, workspace guard and origin policy, and creates the Javalin app last so
 * configureRoutes can use them. start() binds and starts the idle timer, and registers a JVM hook.
 * stop(), the default idle action and that hook all end in stopInternal.
 */
package com.zalsavan.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.idempotency.IdempotencyStore;
import com.zalsavan.idempotency.InMemoryIdempotencyStore;
import com.zalsavan.identity.AgentPrincipalProvider;
import com.zalsavan.identity.LocalIdentityProvider;
import com.zalsavan.knowledge.SearchResult;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.quality.observability.health.HealthRegistry;
import com.zalsavan.quality.observability.health.HealthStatus;
import com.zalsavan.server.agent.AgentFactory;
import com.zalsavan.server.audit.AuditService;
import com.zalsavan.server.health.IdleShutdownManager;
import com.zalsavan.server.rag.IndexStatus;
import com.zalsavan.server.rag.RagService;
import com.zalsavan.server.security.AuthConfig;
import com.zalsavan.server.security.AuthFilter;
import com.zalsavan.server.security.BindPolicy;
import com.zalsavan.server.security.IdempotencyFilter;
import com.zalsavan.server.security.OriginPolicy;
import com.zalsavan.server.security.SessionCapabilityGate;
import com.zalsavan.server.security.SessionCapabilityStore;
import com.zalsavan.server.security.WorkspaceConfig;
import com.zalsavan.server.security.WorkspaceGuard;
import com.zalsavan.server.security.WsCapabilityGate;
import com.zalsavan.server.session.SessionManager;
import com.zalsavan.server.ws.WsConnectionManager;
import com.zalsavan.server.ws.WsHandler;
import com.zalsavan.server.ws.WsProtocol;

import io.javalin.Javalin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.Handler;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZalsaVan embedded server.
 * 
 * <p>Provides HTTP endpoints for health, RAG management, and audit queries,
 * plus a WebSocket endpoint for real-time chat.
 * 
 * <pre>{@code
 * TnsServer server = TnsServer.builder()
 *     .port(7777)
 *     .llmClientSupplier(() -> new OllamaClient("qwen3:8b"))
 *     .idleTimeout(Duration.ofMinutes(30))
 *     .build();
 * server.start();
 * }</pre>
 */
public final class TnsServer {
    
    private static final Logger logger = LoggerFactory.getLogger(TnsServer.class);
    
    private final int port;
    private final BindPolicy bindPolicy;
    private final AuthConfig authConfig;
    private final AuthFilter authFilter;
    private final IdempotencyFilter idempotencyFilter;
    private final SessionCapabilityStore capabilityStore;
    private final SessionCapabilityGate capabilityGate;
    private final WsCapabilityGate wsCapabilityGate;
    private final WorkspaceGuard workspaceGuard;
    private final OriginPolicy originPolicy;
    private final Javalin app;
    private final SessionManager sessionManager;
    private final WsConnectionManager connectionManager;
    private final WsHandler wsHandler;
    private final IdleShutdownManager idleShutdownManager;
    private final HealthRegistry healthRegistry;
    /**
     * Set once in the constructor and read by /health for uptime and by /api/info for startedAt.
     */
    private final Instant startedAt;
    
    private TnsServer(Builder builder) {
        this.port = builder.port;
        this.bindPolicy = builder.bindPolicy != null ? builder.bindPolicy : BindPolicy.loopback();
        // Called before any other component exists, so a bind policy that validate rejects fails
        // inside build() and nothing is created.
        this.bindPolicy.validate();
        this.authConfig = builder.authConfig != null ? builder.authConfig : AuthConfig.disabled();

        // Startup posture: a loopback bind may run without a token, but a
        // non-loopback bind (--allow-public) requires a Bearer token.
        if (!this.authConfig.isEnabled() && !this.bindPolicy.isLoopback()) {
            // For example, a non-loopback host with no authConfig given falls back to
            // AuthConfig.disabled(), so build() throws here and never returns a server.
            throw new IllegalStateException(
                "Refusing to start: bind=" + this.bindPolicy.host() + " is non-loopback but "
                    + "no Bearer token configured. Set ZALSAVAN_TOKEN (or AuthConfig.withToken) "
                    + "before --allow-public.");
        }
        // Built only after the posture check, so its config is the one that passed the
        // loopback-or-token rule.
        this.authFilter = new AuthFilter(this.authConfig);

        // Idempotency-Key framework.
        IdempotencyStore idemp = builder.idempotencyStore != null
            ? builder.idempotencyStore
            : new InMemoryIdempotencyStore();
        // Each server gets its own InMemoryIdempotencyStore unless one is injected, so two servers
        // share keys only if given the same store.
        this.idempotencyFilter = new IdempotencyFilter(idemp);
        // Captured at construction, not in start(), so reported uptime also counts any time
        // between build() and start().
        this.startedAt = Instant.now();
        
        // This mapper writes java.time values as ISO-8601 strings instead of numeric timestamps.
        // It is passed to the connection manager and WebSocket handler and parses the REST request
        // bodies below.
        ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        
        // Provide LiabilitySink and PrincipalProvider to agents when either is configured
        AgentFactory agentFactory;
        // The accountability constructor is used if either the sink or the provider is set. With
        // only a provider, a null sink is passed through. With only a sink, LocalIdentityProvider
        // fills in the principal.
        if (builder.liabilitySink != null || builder.principalProvider != null) {
            agentFactory = new AgentFactory(
                builder.llmClientSupplier,
                Path.of(System.getProperty("user.dir")),
                builder.liabilitySink,
                builder.principalProvider != null 
                    ? builder.principalProvider 
                    : new LocalIdentityProvider());
        } else {
            // Neither sink nor provider was supplied, so agents get only the LLM client supplier.
            agentFactory = new AgentFactory(builder.llmClientSupplier);
        }
        this.sessionManager = new SessionManager(agentFactory);
        this.connectionManager = new WsConnectionManager(objectMapper);
        // A custom action replaces stopInternal outright, so an idle timeout stops the server only
        // if that action does it itself.
        Runnable shutdownAction = builder.onIdleShutdown != null
            ? builder.onIdleShutdown
            : this::stopInternal;
        // Created here but not running; its timer only begins when start() calls
        // idleShutdownManager.start().
        this.idleShutdownManager = new IdleShutdownManager(
            connectionManager, builder.idleTimeout, shutdownAction);

        // Capability + workspace enforcement.
        this.capabilityStore = new SessionCapabilityStore();
        this.capabilityGate = new SessionCapabilityGate(sessionManager, capabilityStore);
        this.wsCapabilityGate = new WsCapabilityGate(sessionManager, capabilityStore);
        WorkspaceConfig workspaceConfig = builder.workspaceConfig != null
            ? builder.workspaceConfig
            : WorkspaceConfig.cwd();
        // Falls back to WorkspaceConfig.cwd() when no workspace config is given.
        this.workspaceGuard = new WorkspaceGuard(workspaceConfig);
        // The origin policy is attached only to WebSocket upgrades in configureRoutes; plain REST
        // calls never pass through it.
        this.originPolicy = builder.originPolicy != null
            ? builder.originPolicy
            : OriginPolicy.loopback();

        this.wsHandler = new WsHandler(sessionManager, connectionManager,
            idleShutdownManager, objectMapper, capabilityStore);
        // The default is the process-wide singleton, so every server in one JVM reports the same
        // component health unless a registry is injected.
        this.healthRegistry = builder.healthRegistry != null
            ? builder.healthRegistry
            : HealthRegistry.getInstance();
        
        // configureRoutes runs inside this lambda and reads the filters, gates and managers, which
        // is why the app is created after every other field is assigned. The app is not listening
        // until start().
        this.app = Javalin.create(config -> {
            config.startup.showJavalinBanner = false;
            configureRoutes(config, objectMapper);
        });
    }
    
    private void configureRoutes(JavalinConfig config, ObjectMapper objectMapper) {
        // REST requests pass AuthFilter and the idempotency filter; the /chat
        // WebSocket upgrade passes AuthFilter, OriginPolicy and WsCapabilityGate.
        config.routes.before(authFilter::before);
        config.routes.before(idempotencyFilter::before);
        // Pairs with the idempotency before-filter and runs after each route handler.
        config.routes.after(idempotencyFilter::after);
        // Upgrade filters run in registration order: token check, then origin check, then the
        // capability gate.
        config.routes.wsBeforeUpgrade(authFilter::before);
        config.routes.wsBeforeUpgrade(originPolicy::before);
        config.routes.wsBeforeUpgrade(wsCapabilityGate::before);

        // Health endpoint (enhanced with observability)
        config.routes.get("/health", ctx -> {
            // The registry's summary map is extended in place with server fields, so
            // getHealthSummary must hand back a mutable map.
            Map<String, Object> summary = healthRegistry.getHealthSummary();
            summary.put("version", VersionInfo.VERSION);
            // Whole seconds since construction; toSeconds truncates, so 90.7 s reports 90.
            summary.put("uptime", Duration.between(startedAt, Instant.now()).toSeconds());
            summary.put("sessions", sessionManager.getSessionCount());
            summary.put("connections", connectionManager.getActiveConnectionCount());
            HealthStatus status = healthRegistry.getQuickStatus();
            // Only UP gives 200 here, while readiness accepts any operational status. A status
            // that is operational but not UP can therefore give 503 on /health and 200 on
            // /health/ready.
            ctx.status(status == HealthStatus.UP ? 200 : 503);
            ctx.json(summary);
        });

        // Liveness probe — minimal, just confirms process is alive
        Handler liveHandler = ctx ->
            ctx.json(Map.of("status", "UP"));
        config.routes.get("/health/live", liveHandler);
        config.routes.get("/healthz", liveHandler);

        // Readiness probe — checks if all components are operational
        Handler readyHandler = ctx -> {
            boolean serverRunning = isRunning();
            HealthStatus registryStatus = healthRegistry.getQuickStatus();
            // Ready needs both a running Jetty server and an operational registry; either one
            // failing yields 503 with the per-check breakdown.
            boolean ready = serverRunning && registryStatus.isOperational();
            ctx.status(ready ? 200 : 503);
            ctx.json(Map.of(
                "status", ready ? "UP" : "DOWN",
                "checks", Map.of(
                    "server", serverRunning ? "UP" : "DOWN",
                    "components", registryStatus.name()
                )
            ));
        };
        config.routes.get("/health/ready", readyHandler);
        config.routes.get("/readyz", readyHandler);
        
        // Info endpoint
        config.routes.get("/api/info", ctx -> {
            ctx.json(Map.of(
                "name", "zalsavan-server",
                "version", VersionInfo.VERSION,
                "protocol", "v1",
                "startedAt", startedAt.toString(),
                "activeSessions", sessionManager.getActiveSessions()
            ));
        });
        
        // RAG: Index documents
        config.routes.post("/api/index", ctx -> {
            // The body is parsed as an untyped map. A missing or malformed body makes readValue
            // throw out of the handler before any check runs.
            Map<?, Object> body = objectMapper.readValue(ctx.body(), Map.class);
            // A non-string JSON value under sessionId makes this cast throw ClassCastException.
            String sessionId = (String) body.get("sessionId");
            // A missing path becomes "."; WorkspaceGuard.validate decides what that resolves to.
            String pathStr = (String) body.getOrDefault("path", ".");

            if (sessionId == null || sessionId.isBlank()) {
                ctx.status(400).json(Map.of("error", "sessionId is required"));
                return;
            }

            // Capability check
            if (!capabilityGate.check(ctx, sessionId)) {
                return;
            }

            // Workspace jail
            Path indexPath;
            try {
                indexPath = workspaceGuard.validate(pathStr);
                // The count is discarded. The call is inside the try only so that any
                // WorkspaceViolation it raises turns into a 400 before indexing starts.
                workspaceGuard.countFiles(indexPath);
            } catch (WorkspaceGuard.WorkspaceViolation v) {
                ctx.status(400).json(Map.of(
                    "error", v.getMessage(),
                    "code", "OUTSIDE_WORKSPACE"
                ));
                return;
            }

            // Guarantees the session exists before getRag, since this route, unlike the others,
            // accepts unknown session ids.
            sessionManager.getOrCreate(sessionId);
            RagService rag = sessionManager.getRag(sessionId);

            // Broadcast index start event
            connectionManager.broadcast(sessionId, 
                new WsProtocol.ServerEvent.IndexStart(sessionId, indexPath.toString(), 0));
            
            // Run indexing in background virtual thread
            Thread.startVirtualThread(() -> {
                try {
                    rag.indexDirectory(indexPath, progress -> {
                        connectionManager.broadcast(sessionId,
                            new WsProtocol.ServerEvent.IndexProgress(
                                sessionId, progress.indexedFiles(), 
                                progress.totalFiles(), progress.currentFile()));
                    });
                    
                    // Read only after indexDirectory returns, so the counts in IndexDone reflect
                    // the finished run.
                    IndexStatus status = rag.getStatus();
                    connectionManager.broadcast(sessionId,
                        new WsProtocol.ServerEvent.IndexDone(
                            sessionId, status.fileCount(), status.chunkCount()));
                } catch (Exception e) {
                    // The exception is the last argument with no placeholder for it, so SLF4J logs
                    // its stack trace.
                    logger.error("Indexing failed: session={}, path={}", sessionId, indexPath, e);
                    // Failures are caught here because nothing else observes the virtual thread;
                    // clients get an Error event with code INDEX_ERROR.
                    connectionManager.broadcast(sessionId,
                        new WsProtocol.ServerEvent.Error(sessionId, 
                            "Indexing failed: " + e.getMessage(), "INDEX_ERROR"));
                }
            });
            
            // Reports that indexing has started, not finished; the path is the one validated by
            // the workspace guard.
            ctx.json(Map.of("status", "indexing", "path", indexPath.toString()));
        });
        
        // RAG: Get index status (capability-gated)
        config.routes.get("/api/index/status", ctx -> {
            String sessionId = ctx.queryParam("sessionId");
            if (sessionId == null || sessionId.isBlank()) {
                ctx.status(400).json(Map.of("error", "sessionId is required"));
                return;
            }
            // Existence is checked before the capability gate, so an unknown session gets 404
            // without consulting the gate.
            if (!sessionManager.exists(sessionId)) {
                ctx.status(404).json(Map.of("error", "Session not found"));
                return;
            }
            if (!capabilityGate.check(ctx, sessionId)) {
                return;
            }
            RagService rag = sessionManager.getRag(sessionId);
            IndexStatus status = rag.getStatus();
            // Map.of rejects null values, so a missing path is replaced with an empty string.
            ctx.json(Map.of(
                "fileCount", status.fileCount(),
                "chunkCount", status.chunkCount(),
                "lastIndexedAt", status.lastIndexedAt(),
                "path", status.path() != null ? status.path() : ""
            ));
        });
        
        // RAG: Search
        config.routes.post("/api/search", ctx -> {
            Map<?, ?> body = objectMapper.readValue(ctx.body(), Map.class);
            String sessionId = (String) body.get("sessionId");
            String query = (String) body.get("query");
            // k defaults to 5. A non-numeric k throws ClassCastException, and a fractional one is
            // truncated by intValue, so 3.9 becomes 3.
            int k = body.containsKey("k") ? ((Number) body.get("k")).intValue() : 5;
            
            // Only null is rejected: an empty sessionId falls through to the 404 check, and an
            // empty query is passed to search.
            if (sessionId == null || query == null) {
                ctx.status(400).json(Map.of("error", "sessionId and query are required"));
                return;
            }
            if (!sessionManager.exists(sessionId)) {
                ctx.status(404).json(Map.of("error", "Session not found"));
                return;
            }
            if (!capabilityGate.check(ctx, sessionId)) {
                return;
            }

            RagService rag = sessionManager.getRag(sessionId);
            List<SearchResult> results = rag.search(query, k);
            
            // Each hit becomes a map of score, content and the document's spec as metadata, in the
            // order search returned them.
            List<Map<String, Object>> resultList = results.stream()
                .map(r -> Map.<String, Object>of(
                    "score", r.getScore(),
                    "content", r.getContent(),
                    "metadata", r.getDocument().getSpec()
                ))
                .toList();
            
            ctx.json(Map.of("results", resultList));
        });
        
        // RAG: Clear index
        config.routes.delete("/api/index", ctx -> {
            String sessionId = ctx.queryParam("sessionId");
            if (sessionId == null || sessionId.isBlank()) {
                ctx.status(400).json(Map.of("error", "sessionId is required"));
                return;
            }
            if (!sessionManager.exists(sessionId)) {
                ctx.status(404).json(Map.of("error", "Session not found"));
                return;
            }
            if (!capabilityGate.check(ctx, sessionId)) {
                return;
            }
            RagService rag = sessionManager.getRag(sessionId);
            // Empties this session's index only; the session stays, so later status calls still
            // find it.
            rag.clear();
            ctx.json(Map.of("status", "cleared"));
        });
        
        // Audit: Get entries
        config.routes.get("/api/audit", ctx -> {
            String sessionId = ctx.queryParam("sessionId");
            if (sessionId == null || sessionId.isBlank()) {
                ctx.status(400).json(Map.of("error", "sessionId is required"));
                return;
            }
            if (!sessionManager.exists(sessionId)) {
                ctx.status(404).json(Map.of("error", "Session not found"));
                return;
            }
            if (!capabilityGate.check(ctx, sessionId)) {
                return;
            }

            // Reached only after exists() passed, so the id refers to a known session.
            AuditService audit = sessionManager.getOrCreate(sessionId).getAuditService();
            List<Map<String, Object>> entries = audit.getEntries().stream()
                .map(e -> Map.<String, Object>of(
                    "toolCallId", e.toolCallId(),
                    "agentId", e.agentId(),
                    "tool", e.tool(),
                    "risk", e.risk(),
                    "decision", e.decision(),
                    "timestamp", e.timestamp(),
                    "summary", e.summary()
                ))
                .toList();
            
            ctx.json(Map.of("entries", entries));
        });
        
        // WebSocket endpoint
        config.routes.ws("/chat", ws -> {
            // All four WebSocket lifecycle callbacks go to the one shared handler, which was built
            // with the same session, connection and capability state as the REST routes.
            ws.onConnect(wsHandler::onConnect);
            ws.onMessage(wsHandler::onMessage);
            ws.onClose(wsHandler::onClose);
            ws.onError(wsHandler::onError);
        });
    }
    
    /** Start the server. */
    public void start() {
        // Binds to the policy's host, so the loopback default is not reachable from other
        // machines.
        app.start(bindPolicy.host(), port);
        // Started after the app is listening, so the idle timeout counts from a server that can
        // accept connections.
        idleShutdownManager.start();

        // Startup advisory: non-loopback binds get a warning.
        if (bindPolicy.isLoopback()) {
            logger.info("ZalsaVan Server started on {}:{} (protocol v1, loopback)",
                bindPolicy.host(), port);
        } else {
            logger.warn(
                "ZalsaVan Server bound to non-loopback host {}:{} (--allow-public). Bearer "
                    + "auth + workspace allowlist are mandatory under this configuration. "
                    + "Audit your ZALSAVAN_TOKEN, allowed origins, and workspace.root before "
                    + "exposing this listener.",
                bindPolicy.host(), port);
        }

        // Register shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Shutdown hook triggered");
            stopInternal();
        }, "tns-shutdown"));
    }
    
    /** Stop the server gracefully. */
    public void stop() {
        logger.info("Server stop requested");
        stopInternal();
    }
    
    /**
     * Tears down in a fixed order: the idle timer first, then the WebSocket handler, then the
     * Javalin app. Any exception ends the sequence and is only logged, so a step that throws
     * leaves the later steps undone.
     */
    private void stopInternal() {
        try {
            idleShutdownManager.stop();
            wsHandler.shutdown();
            app.stop();
            logger.info("ZalsaVan Server stopped");
        } catch (Exception e) {
            logger.error("Error during shutdown", e);
        }
    }
    
    /** Get the port the server is bound to. */
    public int getPort() {
        return port;
    }

    /** Bind policy (host + non-loopback opt-in). */
    public BindPolicy getBindPolicy() {
        return bindPolicy;
    }

    /** Auth config (Bearer token, or disabled). */
    public AuthConfig getAuthConfig() {
        return authConfig;
    }

    /** Per-session capability store. */
    public SessionCapabilityStore getCapabilityStore() {
        return capabilityStore;
    }

    /** Workspace jail. */
    public WorkspaceGuard getWorkspaceGuard() {
        return workspaceGuard;
    }
    
    /** Get the session manager (for testing/admin). */
    public SessionManager getSessionManager() {
        return sessionManager;
    }
    
    /** Get the connection manager (for testing/admin). */
    public WsConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /** Get the health registry (for testing/diagnostics). */
    public HealthRegistry getHealthRegistry() {
        return healthRegistry;
    }
    
    /** Check if the server is running. */
    public boolean isRunning() {
        // jettyServer() is null until start(), so this reports false before start and after Jetty
        // has stopped.
        return app.jettyServer() != null && app.jettyServer().server().isRunning();
    }
    
    // ============================================================================
    // Builder
    // ============================================================================
    
    /** Create a new server builder. */
    public static Builder builder() {
        return new Builder();
    }
    
    /** Builder for TnsServer. */
    public static final class Builder {
        /**
         * Defaults here are port 7777 and a 30-minute idle timeout; every other field stays null
         * until the constructor fills in its default.
         */
        private int port = 7777;
        private BindPolicy bindPolicy;
        private AuthConfig authConfig;
        private WorkspaceConfig workspaceConfig;
        private OriginPolicy originPolicy;
        private Supplier<LLMClient> llmClientSupplier;
        private Duration idleTimeout = Duration.ofMinutes(30);
        private HealthRegistry healthRegistry;
        private Runnable onIdleShutdown;
        private LiabilitySink liabilitySink;
        private AgentPrincipalProvider principalProvider;
        private IdempotencyStore idempotencyStore;
        
        /**
         * Private so that instances come only from TnsServer.builder().
         */
        private Builder() {}
        
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder bindPolicy(BindPolicy policy) {
            this.bindPolicy = policy;
            return this;
        }

        public Builder authConfig(AuthConfig config) {
            this.authConfig = config;
            return this;
        }

        public Builder workspaceConfig(WorkspaceConfig config) {
            this.workspaceConfig = config;
            return this;
        }

        public Builder originPolicy(OriginPolicy policy) {
            this.originPolicy = policy;
            return this;
        }
        
        public Builder llmClientSupplier(Supplier<LLMClient> supplier) {
            this.llmClientSupplier = supplier;
            return this;
        }
        
        public Builder idleTimeout(Duration timeout) {
            this.idleTimeout = timeout;
            return this;
        }
        
        public Builder healthRegistry(HealthRegistry registry) {
            this.healthRegistry = registry;
            return this;
        }
        
        public Builder onIdleShutdown(Runnable action) {
            this.onIdleShutdown = action;
            return this;
        }
        
        /**
         * Set the liability sink for accountability records.
         */
        public Builder liabilitySink(LiabilitySink sink) {
            this.liabilitySink = sink;
            return this;
        }
        
        /**
         * Set the agent principal provider for identity.
         * Defaults to LocalIdentityProvider if liabilitySink is set.
         */
        public Builder principalProvider(AgentPrincipalProvider provider) {
            this.principalProvider = provider;
            return this;
        }

        /**
         * Idempotency-Key dedup store. Defaults to an
         * {@link InMemoryIdempotencyStore}.
         */
        public Builder idempotencyStore(IdempotencyStore store) {
            this.idempotencyStore = store;
            return this;
        }
        
        public TnsServer build() {
            // The LLM client supplier is the only required setting; every other null field gets a
            // default in the TnsServer constructor.
            Objects.requireNonNull(llmClientSupplier, "llmClientSupplier is required");
            return new TnsServer(this);
        }
    }
}
