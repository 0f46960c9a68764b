package com.zalsavan.server.session;

import com.zalsavan.agents.Agent;
import com.zalsavan.server.agent.AgentFactory;
import com.zalsavan.server.rag.RagService;
import com.zalsavan.server.ws.WsProtocol;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the live sessions, created on first use, and builds their agents through an
 * {@link AgentFactory}. Agent ids have the form {@code {name or role}-{8 hex chars}}.
 */
public final class SessionManager {

    private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    /** How an agent was asked for; roles is null for a single-role agent. */
    record AgentSpec(String id, String role, String provider, String model, String goal,
                     String domain, List<WsProtocol.RoleDef> roles) {}

    private final AgentFactory agentFactory;
    private final ConcurrentHashMap<String, SessionInfo> sessions = new ConcurrentHashMap<>();

    public SessionManager(AgentFactory agentFactory) {
        this.agentFactory = agentFactory;
    }

    /** The session with this id, created when it does not exist. */
    public SessionInfo getOrCreate(String sessionId) {
        return sessions.computeIfAbsent(sessionId, id -> {
            logger.info("Session created: {}", id);
            return new SessionInfo();
        });
    }

    public boolean exists(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    /** The session's RAG service, creating the session when needed. */
    public RagService getRag(String sessionId) {
        return getOrCreate(sessionId).getRagService();
    }

    public int getSessionCount() {
        return sessions.size();
    }

    /** The live sessions, by id: their agent count and when they were last used. */
    public List<Map<String, Object>> getActiveSessions() {
        return sessions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> Map.<String, Object>of(
                        "sessionId", e.getKey(),
                        "agents", e.getValue().getGroup().getMembers().size(),
                        "lastActiveAt", e.getValue().getLastActiveAt().toString()))
                .toList();
    }

    /** Drops the session with its agents and index. */
    public void remove(String sessionId) {
        if (sessions.remove(sessionId) != null) {
            logger.info("Session removed: {}", sessionId);
        }
    }

    /**
     * Adds a single-role agent. Returns its id, or empty when no role is given.
     *
     * @throws IllegalArgumentException for an unknown provider
     */
    public Optional<String> addAgent(String sessionId, String role, String provider, String model,
                                     String goal, String domain, String name) {
        if (role == null || role.isBlank()) {
            return Optional.empty();
        }
        return add(sessionId, new AgentSpec(newId(name, role), role, provider, model, goal, domain, null));
    }

    /**
     * Adds an agent playing several roles; the primary role is {@code role}, or the first of
     * {@code roles} when none is given.
     *
     * @throws IllegalArgumentException for an unknown provider or a role without a name
     */
    public Optional<String> addAgent(String sessionId, String role, String provider, String model,
                                     String name, List<WsProtocol.RoleDef> roles) {
        String primary = role != null && !role.isBlank() ? role : roles.getFirst().name();
        if (primary == null || primary.isBlank()) {
            return Optional.empty();
        }
        return add(sessionId, new AgentSpec(newId(name, primary), primary, provider, model, null, null,
                List.copyOf(roles)));
    }

    /** Removes an agent; returns whether the session had it. */
    public boolean removeAgent(String sessionId, String agentId) {
        SessionInfo session = sessions.get(sessionId);
        if (session == null) {
            return false;
        }
        synchronized (session) {
            session.agentSpecs.remove(agentId);
            return session.getGroup().remove(agentId);
        }
    }

    /**
     * Gives the session's agents these tools: each agent is re-created with the same id, role(s),
     * provider and model plus the tools, and agents added later get them too.
     */
    public void replaceAgentsWithTools(String sessionId, List<DynamicToolMethod> tools) {
        SessionInfo session = getOrCreate(sessionId);
        synchronized (session) {
            session.dynamicTools = List.copyOf(tools);
            for (AgentSpec spec : session.agentSpecs.values()) {
                session.getGroup().replace(create(spec, session.dynamicTools));
            }
        }
    }

    private Optional<String> add(String sessionId, AgentSpec spec) {
        SessionInfo session = getOrCreate(sessionId);
        synchronized (session) {
            Agent agent = create(spec, session.dynamicTools);
            session.agentSpecs.put(spec.id(), spec);
            session.getGroup().add(agent);
        }
        logger.info("Agent added: session={}, agent={}", sessionId, spec.id());
        return Optional.of(spec.id());
    }

    private Agent create(AgentSpec spec, List<DynamicToolMethod> tools) {
        if (spec.roles() != null) {
            return agentFactory.createAgent(spec.id(), spec.role(), spec.provider(), spec.model(),
                    spec.roles(), tools);
        }
        return agentFactory.createAgent(spec.id(), spec.role(), spec.provider(), spec.model(),
                spec.goal(), spec.domain(), tools);
    }

    private static String newId(String name, String role) {
        String prefix = name != null && !name.isBlank() ? name : role;
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}
