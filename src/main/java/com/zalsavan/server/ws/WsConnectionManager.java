package com.zalsavan.server.ws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.websocket.WsContext;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages WebSocket connections grouped by session ID.
 * Thread-safe in-memory structure (per-node, not persisted).
 */
public final class WsConnectionManager {

    private static final Logger logger = LoggerFactory.getLogger(WsConnectionManager.class);

    /** sessionId -> set of connected WsContexts */
    private final ConcurrentHashMap<String, Set<WsContext>> sessionConnections = new ConcurrentHashMap<>();

    /** WsContext.sessionId() (internal) -> zalsavan sessionId */
    private final ConcurrentHashMap<String, String> connectionToSession = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper;

    public WsConnectionManager(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Register a WebSocket connection for a given sessionId.
     */
    public void addConnection(String sessionId, WsContext ctx) {
        // compute creates each session's set and adds to it atomically, so a concurrent removal of
        // the session's last connection cannot drop the set this context joins. The copy-on-write
        // set lets broadcast iterate while connections join or leave, and adding the same context
        // twice keeps one entry.
        sessionConnections.compute(sessionId, (k, connections) -> {
            Set<WsContext> set = connections != null ? connections : new CopyOnWriteArraySet<>();
            set.add(ctx);
            return set;
        });
        connectionToSession.put(ctx.sessionId(), sessionId);
        logger.info("Connection added: session={}, wsId={}", sessionId, ctx.sessionId());
    }

    /**
     * Remove a WebSocket connection.
     */
    public void removeConnection(WsContext ctx) {
        String wsId = ctx.sessionId();
        // The reverse mapping is removed first, so a repeated call for the same context finds null
        // and does nothing.
        String sessionId = connectionToSession.remove(wsId);
        if (sessionId != null) {
            // Empty sets are dropped, in the same atomic step as the removal, so that
            // hasConnectionsFor and getActiveSessions stop reporting the session.
            sessionConnections.computeIfPresent(sessionId, (k, connections) -> {
                connections.remove(ctx);
                return connections.isEmpty() ? null : connections;
            });
            logger.info("Connection removed: session={}, wsId={}", sessionId, wsId);
        }
    }

    /**
     * Look up the zalsavan sessionId associated with a WebSocket connection.
     */
    public String getSessionId(WsContext ctx) {
        return connectionToSession.get(ctx.sessionId());
    }

    /**
     * Check whether the given session has any registered connections.
     */
    public boolean hasConnectionsFor(String sessionId) {
        Set<WsContext> connections = sessionConnections.get(sessionId);
        return connections != null && !connections.isEmpty();
    }

    /**
     * Broadcast a ServerEvent to all open connections for the given session.
     */
    public void broadcast(String sessionId, WsProtocol.ServerEvent event) {
        Set<WsContext> connections = sessionConnections.get(sessionId);
        if (connections == null || connections.isEmpty()) {
            return;
        }
        try {
            // The event is serialized once and the same text is sent to every connection. On
            // failure the error is logged and nothing is sent.
            String json = objectMapper.writeValueAsString(event);
            for (WsContext ctx : connections) {
                // Closed contexts stay registered until removeConnection runs, so they are skipped
                // here.
                if (ctx.session.isOpen()) {
                    ctx.send(json);
                }
            }
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize event for session={}: {}", sessionId, e.getMessage());
        }
    }

    /**
     * Returns true if there are any open connections across all sessions.
     */
    public boolean hasActiveConnections() {
        // Only open connections count here, whereas hasConnectionsFor also counts registered ones
        // that have closed.
        return sessionConnections.values().stream()
                .anyMatch(set -> set.stream().anyMatch(ctx -> ctx.session.isOpen()));
    }

    /**
     * Returns the count of currently open WebSocket connections across all sessions.
     */
    public int getActiveConnectionCount() {
        return (int) sessionConnections.values().stream()
                .flatMap(Collection::stream)
                .filter(ctx -> ctx.session.isOpen())
                .count();
    }

    /**
     * Returns a snapshot of the session IDs that currently have registered connections.
     */
    public Set<String> getActiveSessions() {
        // This is an immutable copy, so later connection changes do not show up in it.
        return Set.copyOf(sessionConnections.keySet());
    }
}
