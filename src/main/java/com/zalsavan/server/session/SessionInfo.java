package com.zalsavan.server.session;

import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.server.audit.AuditService;
import com.zalsavan.server.rag.RagService;
import com.zalsavan.server.ws.AutonomyLevel;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One chat session: its agent team, audit log, RAG index and autonomy level. Sessions start
 * under {@link AutonomyLevel#SUPERVISED}.
 */
public final class SessionInfo {

    private final AgentGroup group = new AgentGroup();
    private final AuditService auditService = new AuditService();
    private final RagService ragService = new RagService();
    private volatile AutonomyLevel autonomyLevel = AutonomyLevel.SUPERVISED;
    private volatile Instant lastActiveAt = Instant.now();

    /** How each agent was created, so it can be re-created; guarded by this. */
    final Map<String, SessionManager.AgentSpec> agentSpecs = new LinkedHashMap<>();
    /** Client-side tools every agent of the session gets; guarded by this. */
    List<DynamicToolMethod> dynamicTools = List.of();

    /** Marks the session as used now. */
    public void touch() {
        lastActiveAt = Instant.now();
    }

    Instant getLastActiveAt() {
        return lastActiveAt;
    }

    public AgentGroup getGroup() {
        return group;
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public AutonomyLevel getAutonomyLevel() {
        return autonomyLevel;
    }

    public void setAutonomyLevel(AutonomyLevel level) {
        this.autonomyLevel = level;
    }

    RagService getRagService() {
        return ragService;
    }
}
