package com.zalsavan.server.ws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.knowledge.SearchResult;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.roles.Role;
import com.zalsavan.server.health.IdleShutdownManager;
import com.zalsavan.server.rag.RagService;
import com.zalsavan.server.security.SessionCapabilityStore;
import com.zalsavan.server.security.WsCapabilityGate;
import com.zalsavan.server.session.SessionInfo;
import com.zalsavan.server.session.SessionManager;
import com.zalsavan.server.tools.McpProxyTool;
import com.zalsavan.tools.method.DynamicToolMethod;

import io.javalin.websocket.WsCloseContext;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsErrorContext;
import io.javalin.websocket.WsMessageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket event handler for all session connections.
 *
 * <p>Dispatches client events to the appropriate session/agent logic and streams
 * server events back to connected clients.
 *
 * <p>Streaming is LLM-token based: completions come from
 * {@link Agent#streamChatWithTools(String, Consumer)} and are forwarded to the
 * WebSocket as they arrive.
 *
 * <p>Every event carries a protocol version ({@code v}); frames with an unknown
 * version are rejected with {@code PROTOCOL_MISMATCH}. A connection's socket is
 * bound to a single session: the {@code sessionId} frame field must match the
 * session the socket is bound to, so one socket can never address another session.
 * A socket that is not yet bound may only bind a session that does not exist yet,
 * and only if {@link SessionCapabilityStore} grants it the claim; the granted
 * capability is sent back in a {@link WsProtocol.ServerEvent.SessionBound} event.
 * Otherwise the frame is refused with {@code FORBIDDEN_SESSION}.
 */
public final class WsHandler {

  private static final Logger logger = LoggerFactory.getLogger(WsHandler.class);

  private final SessionManager sessionManager;
  private final WsConnectionManager connectionManager;
  private final IdleShutdownManager idleShutdownManager;
  private final ObjectMapper objectMapper;
  private final ExecutorService chatExecutor;
  private final SessionCapabilityStore capabilityStore;

  /** Per-session running chat tasks (supports concurrent sessions). */
  private final ConcurrentHashMap<String, List<Future<?>>> runningTasks =
      new ConcurrentHashMap<>();

  /** Per-agent tool approval filters, keyed by "sessionId:agentId". */
  private final ConcurrentHashMap<String, WsToolApprovalFilter> approvalFilters =
      new ConcurrentHashMap<>();

  /** MCP tool definitions synced from client, keyed by sessionId. */
  private final ConcurrentHashMap<String, List<DynamicToolMethod>> sessionMcpTools =
      new ConcurrentHashMap<>();

  public WsHandler(
      SessionManager sessionManager,
      WsConnectionManager connectionManager,
      IdleShutdownManager idleShutdownManager,
      ObjectMapper objectMapper) {
    this(sessionManager, connectionManager, idleShutdownManager, objectMapper,
        new SessionCapabilityStore());
  }

  public WsHandler(
      SessionManager sessionManager,
      WsConnectionManager connectionManager,
      IdleShutdownManager idleShutdownManager,
      ObjectMapper objectMapper,
      SessionCapabilityStore capabilityStore) {
    this.sessionManager = sessionManager;
    this.connectionManager = connectionManager;
    this.idleShutdownManager = idleShutdownManager;
    this.objectMapper = objectMapper;
    this.capabilityStore = capabilityStore;
    this.chatExecutor = Executors.newVirtualThreadPerTaskExecutor();
  }

  // ============================================================================
  // Connection lifecycle
  // ============================================================================

  public void onConnect(WsConnectContext ctx) {
    logger.info("WebSocket connected: wsId={}", ctx.sessionId());
    idleShutdownManager.onConnectionOpened();

    // Join the session room from the URL instead of waiting for the first frame. The
    // upgrade gate either claimed a capability for this connection or verified the one it
    // presented. Without a sessionId the socket stays unbound and the first frame decides.
    String sessionId = ctx.queryParam(WsCapabilityGate.SESSION_PARAM);
    if (sessionId != null && !sessionId.isBlank()) {
      // Capability claimed for this connection before the upgrade, if any
      String claimed = ctx.attribute(WsCapabilityGate.CLAIMED_CAPABILITY);
      connectionManager.addConnection(sessionId, ctx);
      if (claimed != null) {
        send(ctx, new WsProtocol.ServerEvent.SessionBound(sessionId, claimed));
      } else {
        logger.info("WS connect attached to session {} with its capability: wsId={}",
            sessionId, ctx.sessionId());
      }
    }
  }

  public void onClose(WsCloseContext ctx) {
    cleanupConnection(ctx);
    idleShutdownManager.onConnectionClosed();
    logger.info("WebSocket closed: wsId={}, code={}, reason={}",
        ctx.sessionId(), ctx.status(), ctx.reason());
  }

  public void onError(WsErrorContext ctx) {
    logger.error("WebSocket error: wsId={}", ctx.sessionId(), ctx.error());
    cleanupConnection(ctx);
    idleShutdownManager.onConnectionClosed();
  }

  /**
   * Removes a connection. When it was the last connection of its session, cancels
   * the session's pending tool approvals and running chat tasks and releases the
   * session, its approval filters, MCP tools and capability.
   */
  private void cleanupConnection(WsContext ctx) {
    String sessionId = connectionManager.getSessionId(ctx);
    connectionManager.removeConnection(ctx);

    if (sessionId != null && !connectionManager.hasConnectionsFor(sessionId)) {
      for (var entry : approvalFilters.entrySet()) {
        if (entry.getKey().startsWith(sessionId + ":")) {
          entry.getValue().cancelAll();
          approvalFilters.remove(entry.getKey());
        }
      }
      sessionMcpTools.remove(sessionId);
      List<Future<?>> tasks = runningTasks.remove(sessionId);
      if (tasks != null) {
        tasks.forEach(f -> f.cancel(true));
      }
      sessionManager.remove(sessionId);
      capabilityStore.remove(sessionId);
    }
  }

  // ============================================================================
  // Message dispatch
  // ============================================================================

  public void onMessage(WsMessageContext ctx) {
    String raw = ctx.message();
    // Client heartbeat: ignored.
    if ("ping".equals(raw)) {
      return;
    }
    try {
      WsProtocol.ClientEvent event = objectMapper.readValue(raw, WsProtocol.ClientEvent.class);

      // Every frame carries the protocol version: reject other versions up front.
      if (event.v() != WsProtocol.PROTOCOL_VERSION) {
        sendError(ctx, "unknown",
            "Unsupported protocol version: " + event.v(), "PROTOCOL_MISMATCH");
        return;
      }

      String sessionId = event.sessionId();

      // The socket is bound to one session; a frame naming any other session
      // is a cross-session attempt and is refused.
      String boundSessionId = connectionManager.getSessionId(ctx);
      if (boundSessionId != null && !boundSessionId.equals(sessionId)) {
        logger.warn("WS frame sessionId mismatch: bound={} frame={} wsId={}",
            boundSessionId, sessionId, ctx.sessionId());
        sendError(ctx, sessionId, "Session mismatch on this connection", "FORBIDDEN_SESSION");
        return;
      }

      // Unbound socket: only a session that does not exist yet may be claimed,
      // and the capability store decides the claim.
      if (boundSessionId == null) {
        if (sessionId == null || sessionId.isBlank()) {
          sendError(ctx, sessionId, "Frame names no session", "FORBIDDEN_SESSION");
          return;
        }
        Optional<String> claimed = sessionManager.exists(sessionId) ? Optional.empty()
            : capabilityStore.claim(sessionId);
        if (claimed.isEmpty()) {
          logger.warn("WS frame names a session this connection may not bind:"
              + " frame={} wsId={}", sessionId, ctx.sessionId());
          sendError(ctx, sessionId, "Session is taken: attach to it at upgrade"
              + " with its capability", "FORBIDDEN_SESSION");
          return;
        }
        connectionManager.addConnection(sessionId, ctx);
        send(ctx, new WsProtocol.ServerEvent.SessionBound(sessionId, claimed.get()));
      }

      // Ensure session exists
      SessionInfo session = sessionManager.getOrCreate(sessionId);
      session.touch();

      switch (event) {
        case WsProtocol.ClientEvent.Chat chat ->
            handleChat(sessionId, session, chat);
        case WsProtocol.ClientEvent.AgentAdd add ->
            handleAgentAdd(sessionId, session, add);
        case WsProtocol.ClientEvent.AgentRemove remove ->
            handleAgentRemove(sessionId, session, remove);
        case WsProtocol.ClientEvent.ToolApprove approve ->
            handleToolApprove(sessionId, approve);
        case WsProtocol.ClientEvent.Cancel cancel ->
            handleCancel(sessionId, cancel);
        case WsProtocol.ClientEvent.McpTools mcpTools ->
            handleMcpTools(sessionId, session, mcpTools);
        case WsProtocol.ClientEvent.McpResult mcpResult ->
            handleMcpResult(mcpResult);
        case WsProtocol.ClientEvent.SetAutonomy setAutonomy ->
            handleSetAutonomy(sessionId, session, setAutonomy);
        case WsProtocol.ClientEvent.KbAdd kbAdd ->
            handleKbAdd(sessionId, kbAdd);
        case WsProtocol.ClientEvent.KbSearch kbSearch ->
            handleKbSearch(sessionId, kbSearch);
        case WsProtocol.ClientEvent.KbList kbList ->
            handleKbList(sessionId);
        case WsProtocol.ClientEvent.KbRemove kbRemove ->
            handleKbRemove(sessionId, kbRemove);
      }

    } catch (Exception e) {
      logger.error("Failed to process message: {}", e.getMessage(), e);
      sendError(ctx, "unknown", "Invalid message: " + e.getMessage(), "PARSE_ERROR");
    }
  }

  // ============================================================================
  // Event handlers
  // ============================================================================

  private void handleChat(String sessionId, SessionInfo session, WsProtocol.ClientEvent.Chat chat) {
    AgentGroup group = session.getGroup();
    List<Agent> members = group.getMembers();
    if (members.isEmpty()) {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "No agents in session", "NO_AGENTS"));
      return;
    }

    // Pick first agent (single-agent chat)
    Agent agent = members.getFirst();
    String agentId = agent.getId();
    String roleName = getRoleName(agent);
    String[] llmInfo = extractLlmInfo(agent);

    // Broadcast: agent thinking with LLM info
    connectionManager.broadcast(sessionId,
        new WsProtocol.ServerEvent.AgentState(sessionId, agentId, "thinking", roleName, llmInfo[0], llmInfo[1]));

    // Set tool call listener on agent
    WsToolCallListener listener = new WsToolCallListener(sessionId, agentId, connectionManager);
    agent.setToolCallListener(listener);

    // Set or reuse tool approval filter for this agent
    String filterKey = sessionId + ":" + agentId;
    WsToolApprovalFilter filter = approvalFilters.computeIfAbsent(filterKey,
        k -> new WsToolApprovalFilter(sessionId, agentId, connectionManager,
            session.getAuditService()));
    filter.setAutonomyLevel(session.getAutonomyLevel());
    agent.setToolCallFilter(filter);

    // Track running task for cancel support
    List<Future<?>> sessionTasks = runningTasks.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>());

    Future<?> task = chatExecutor.submit(() -> {
      try {
        streamAgentResponse(sessionId, agent, chat.message());
      } catch (Exception e) {
        logger.error("Chat error: session={}, agent={}", sessionId, agentId, e);
        connectionManager.broadcast(sessionId,
            new WsProtocol.ServerEvent.Error(sessionId, "Agent error: " + e.getMessage(), "AGENT_ERROR"));
      } finally {
        // Broadcast: agent idle
        connectionManager.broadcast(sessionId,
            new WsProtocol.ServerEvent.AgentState(sessionId, agentId, "idle", roleName, llmInfo[0], llmInfo[1]));
        // Clean up completed task reference
        sessionTasks.removeIf(Future::isDone);
      }
    });

    sessionTasks.add(task);
  }

  /**
   * Streams an LLM response token-by-token via {@link Agent#streamChatWithTools},
   * forwarding each content chunk to the session's WebSocket clients.
   *
   * @param sessionId session identifier
   * @param agent the agent to stream from
   * @param message the user message
   */
  private void streamAgentResponse(String sessionId, Agent agent, String message) {
    String agentId = agent.getId();

    // Bind this session's knowledge base to the agent for the chat turn.
    try {
      sessionManager.getRag(sessionId).attachChatTo(agent);
    } catch (Exception e) {
      logger.warn("RAG chat binding failed for session={}: {}", sessionId, e.getMessage());
    }

    final int[] tokenCount = {0};

    Consumer<ChatChunk> chunkHandler = (ChatChunk chunk) -> {
      switch (chunk.getType()) {
        case CONTENT -> {
          tokenCount[0]++;
          connectionManager.broadcast(sessionId,
              new WsProtocol.ServerEvent.Token(sessionId, agentId, chunk.getContent()));
        }
        case TOOL_CALL -> {
          // Tool call tracking is done by WsToolApprovalFilter/WsToolCallListener
          chunk.getToolCall().ifPresent(tc ->
              logger.debug("Tool call from agent={}: {}", agentId, tc.getName()));
        }
        case DONE -> {
          connectionManager.broadcast(sessionId,
              new WsProtocol.ServerEvent.Done(sessionId,
                  new WsProtocol.Usage(tokenCount[0], 0.0)));
        }
        case ERROR -> {
          connectionManager.broadcast(sessionId,
              new WsProtocol.ServerEvent.Error(sessionId, "LLM error: " + chunk.getContent(), "LLM_ERROR"));
        }
        default -> {
        }
      }
    };

    agent.streamChatWithTools(message, chunkHandler);
  }

  private void handleAgentAdd(String sessionId, SessionInfo session, WsProtocol.ClientEvent.AgentAdd add) {
    try {
      Optional<String> agentId;
      if (add.roles() != null && !add.roles().isEmpty()) {
        // Multi-role creation
        agentId = sessionManager.addAgent(
            sessionId, add.role(), add.provider(), add.model(), add.name(), add.roles());
      } else {
        agentId = sessionManager.addAgent(
            sessionId, add.role(), add.provider(), add.model(), add.goal(), add.domain(), add.name());
      }
      if (agentId.isPresent()) {
        broadcastTeamUpdate(sessionId, session);
        // Send initial idle state with LLM info
        Agent added = session.getGroup().getMembers().stream()
            .filter(a -> agentId.get().equals(a.getId()))
            .findFirst()
            .orElse(null);
        String[] llmInfo = extractLlmInfo(added);
        connectionManager.broadcast(sessionId,
            new WsProtocol.ServerEvent.AgentState(sessionId, agentId.get(), "idle", add.role(),
                llmInfo[0], llmInfo[1]));
      } else {
        connectionManager.broadcast(sessionId,
            new WsProtocol.ServerEvent.Error(sessionId, "Failed to add agent", "AGENT_ADD_FAILED"));
      }
    } catch (IllegalArgumentException e) {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, e.getMessage(), "AGENT_ADD_FAILED"));
    }
  }

  private void handleAgentRemove(String sessionId, SessionInfo session, WsProtocol.ClientEvent.AgentRemove remove) {
    boolean removed = sessionManager.removeAgent(sessionId, remove.agentId());
    if (removed) {
      // Clean up filter
      approvalFilters.remove(sessionId + ":" + remove.agentId());
      broadcastTeamUpdate(sessionId, session);
    } else {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Agent not found: " + remove.agentId(), "AGENT_NOT_FOUND"));
    }
  }

  /**
   * Delivers a tool approval decision to the first approval filter of the
   * session that has a pending approval for the given tool call.
   */
  private void handleToolApprove(String sessionId, WsProtocol.ClientEvent.ToolApprove approve) {
    String decision = approve.decision();
    String toolCallId = approve.toolCallId();

    logger.info("Tool approval received: session={}, toolCallId={}, decision={}",
        sessionId, toolCallId, decision);

    boolean matched = false;
    for (var entry : approvalFilters.entrySet()) {
      if (entry.getKey().startsWith(sessionId + ":")
          && entry.getValue().handleApproval(toolCallId, decision)) {
        matched = true;
        break;
      }
    }
    if (!matched) {
      logger.warn("No pending approval found: session={}, toolCallId={}", sessionId, toolCallId);
    }
  }

  /**
   * Cancels in-flight chat tasks and pending approvals for a session.
   * Running tasks are cancelled via Future.cancel(true), which interrupts them.
   */
  private void handleCancel(String sessionId, WsProtocol.ClientEvent.Cancel cancel) {
    logger.info("Cancel requested: session={}", sessionId);

    // Cancel all running chat tasks for this session
    List<Future<?>> tasks = runningTasks.remove(sessionId);
    if (tasks != null) {
      int cancelled = 0;
      for (Future<?> task : tasks) {
        if (!task.isDone()) {
          // cancel(true) interrupts the thread
          if (task.cancel(true)) {
            cancelled++;
          }
        }
      }
      logger.info("Chat tasks cancelled: session={}, count={}", sessionId, cancelled);
    }

    // Cancel all pending tool approvals
    for (var entry : approvalFilters.entrySet()) {
      if (entry.getKey().startsWith(sessionId + ":")) {
        entry.getValue().cancelAll();
      }
    }

    // Notify clients that agent is done
    connectionManager.broadcast(sessionId,
        new WsProtocol.ServerEvent.Done(sessionId,
            new WsProtocol.Usage(0, 0.0)));
  }

  /**
   * Handles MCP tools sync from the client. Creates DynamicToolMethod instances
   * using McpProxyTool proxy methods and registers them with the agents in the session.
   */
  private void handleMcpTools(String sessionId, SessionInfo session,
      WsProtocol.ClientEvent.McpTools event) {
    List<WsProtocol.McpToolDef> defs = event.tools();
    if (defs == null || defs.isEmpty()) {
      logger.info("Empty MCP tools list for session={}", sessionId);
      sessionMcpTools.remove(sessionId);
      return;
    }

    List<DynamicToolMethod> tools = new ArrayList<>(defs.size());
    for (var def : defs) {
      var toolMethod = McpProxyTool.toDynamicToolMethod(
          def.name(),
          def.description(),
          def.inputSchema(),
          def.server(),
          sessionId,
          connectionManager);
      tools.add(toolMethod);
    }

    sessionMcpTools.put(sessionId, tools);

    // Register with the agents in the session
    sessionManager.replaceAgentsWithTools(sessionId, new ArrayList<>(tools));

    logger.info("Registered {} MCP tools for session={}", tools.size(), sessionId);
  }

  /**
   * Handles an MCP tool result from the client by completing the pending call
   * for the given tool call ID.
   */
  private void handleMcpResult(WsProtocol.ClientEvent.McpResult mcpResult) {
    logger.debug("MCP result: toolCallId={}, hasError={}",
        mcpResult.toolCallId(), mcpResult.error() != null);
    McpProxyTool.completeCall(mcpResult.toolCallId(), mcpResult.result(), mcpResult.error());
  }

  private void handleSetAutonomy(String sessionId, SessionInfo session,
      WsProtocol.ClientEvent.SetAutonomy event) {
    String levelStr = event.level();
    try {
      AutonomyLevel level = AutonomyLevel.valueOf(levelStr.toUpperCase(Locale.ROOT));
      session.setAutonomyLevel(level);

      // Update all active filters
      for (var entry : approvalFilters.entrySet()) {
        if (entry.getKey().startsWith(sessionId + ":")) {
          entry.getValue().setAutonomyLevel(level);
        }
      }

      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.AutonomyChanged(sessionId, level.name()));
      logger.info("Autonomy level changed: session={}, level={}", sessionId, level);
    } catch (IllegalArgumentException e) {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId,
              "Invalid autonomy level: " + levelStr, "INVALID_AUTONOMY"));
    }
  }

  // ============================================================================
  // Broadcast helpers
  // ============================================================================

  /**
   * Broadcasts team composition update to all clients in a session.
   * Includes LLM info and rich agent details.
   */
  private void broadcastTeamUpdate(String sessionId, SessionInfo session) {
    List<WsProtocol.AgentInfo> agentInfos = session.getGroup().getMembers().stream()
        .map(a -> {
          String[] llmInfo = extractLlmInfo(a);
          String goal = null;
          List<String> toolNames = null;
          List<String> roleNames = null;
          try {
            Role role = a.getRole();
            if (role != null) {
              goal = role.getGoal();
            }
            List<Map<String, Object>> toolDefs = a.getToolsForLLM();
            if (toolDefs != null && !toolDefs.isEmpty()) {
              toolNames = toolDefs.stream()
                  .map(t -> {
                    Object n = t.get("name");
                    if (n == null) {
                      Object fn = t.get("function");
                      if (fn instanceof Map<?, ?> fnMap) n = fnMap.get("name");
                    }
                    return n != null ? n.toString() : "<unnamed>";
                  })
                  .toList();
            }
            roleNames = getAllRoleNames(a);
          } catch (Exception ignored) {
          }
          return new WsProtocol.AgentInfo(
              a.getId(), deriveDisplayName(a),
              getRoleName(a), "idle",
              llmInfo[0], llmInfo[1],
              goal, toolNames, roleNames);
        })
        .toList();
    connectionManager.broadcast(sessionId,
        new WsProtocol.ServerEvent.TeamUpdate(sessionId, agentInfos, "default"));
  }

  /**
   * Extracts provider and model info from an agent's LLM client.
   *
   * @return String[2]: [provider, model] (may be null if LLM not available)
   */
  private String[] extractLlmInfo(Agent agent) {
    try {
      var llm = agent.llm();
      if (llm != null) {
        return new String[] { llm.getProviderName(), llm.getModel() };
      }
    } catch (Exception ignored) {
      // LLM not available — return nulls
    }
    return new String[] { null, null };
  }

  /**
   * Gets the primary role name from an agent's role.
   */
  private String getRoleName(Agent agent) {
    Role role = agent.getRole();
    return role != null ? role.getName() : "unknown";
  }

  /**
   * Derives a human-readable agent name from the agent's ID by removing
   * a trailing 8-character suffix after the last dash ({@code {name}-{suffix}}).
   * IDs without such a suffix are returned unchanged.
   */
  private String deriveDisplayName(Agent agent) {
    String id = agent.getId();
    int lastDash = id.lastIndexOf('-');
    if (lastDash > 0 && (id.length() - lastDash - 1) == 8) {
      return id.substring(0, lastDash);
    }
    return id;
  }

  /**
   * Returns all role names for a multi-role agent, or null for single-role agents.
   * Uses the rolesTemplate for multi-role detection.
   */
  private List<String> getAllRoleNames(Agent agent) {
    try {
      List<Role> roles = agent.getRolesTemplate();
      if (roles == null || roles.size() <= 1) {
        return null;
      }
      return roles.stream().map(Role::getName).toList();
    } catch (Exception e) {
      return null;
    }
  }

  // ============================================================================
  // KB (RAG) handlers
  // ============================================================================

  private void handleKbAdd(String sessionId, WsProtocol.ClientEvent.KbAdd event) {
    String content = event.content();
    if (content == null || content.isBlank()) {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Document content is required", "KB_INVALID_INPUT"));
      return;
    }
    try {
      RagService rag = sessionManager.getRag(sessionId);
      String docId = rag.addDocument(content, event.metadata());
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.KbAdded(sessionId, docId));
      logger.info("KB document added: session={}, docId={}", sessionId, docId);
    } catch (Exception e) {
      logger.error("KB add failed: session={}", sessionId, e);
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Failed to add document: " + e.getMessage(), "KB_ADD_FAILED"));
    }
  }

  private void handleKbSearch(String sessionId, WsProtocol.ClientEvent.KbSearch event) {
    String query = event.query();
    if (query == null || query.isBlank()) {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Search query is required", "KB_INVALID_INPUT"));
      return;
    }
    int limit = event.limit() != null ? event.limit() : 5;
    double threshold = event.threshold() != null ? event.threshold() : 0.0;
    try {
      RagService rag = sessionManager.getRag(sessionId);
      List<SearchResult> results = rag.search(query, limit);
      List<WsProtocol.KbSearchHit> hits = results.stream()
          .filter(r -> r.getScore() >= threshold)
          .map(r -> new WsProtocol.KbSearchHit(
              r.getDocumentId(),
              r.getContent(),
              r.getScore(),
              r.getDocument().getSpec()))
          .toList();
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.KbSearchResult(sessionId, hits));
      logger.debug("KB search: session={}, query='{}', results={}", sessionId, query, hits.size());
    } catch (Exception e) {
      logger.error("KB search failed: session={}", sessionId, e);
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Search failed: " + e.getMessage(), "KB_SEARCH_FAILED"));
    }
  }

  private void handleKbList(String sessionId) {
    try {
      RagService rag = sessionManager.getRag(sessionId);
      List<RagService.DocumentInfo> docs = rag.listDocuments();
      List<WsProtocol.KbDocInfo> docInfos = docs.stream()
          .map(d -> new WsProtocol.KbDocInfo(d.id(), d.preview(), d.contentLength(), d.metadata()))
          .toList();
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.KbListResult(sessionId, docInfos, docInfos.size()));
      logger.debug("KB list: session={}, count={}", sessionId, docInfos.size());
    } catch (Exception e) {
      logger.error("KB list failed: session={}", sessionId, e);
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Failed to list documents: " + e.getMessage(), "KB_LIST_FAILED"));
    }
  }

  private void handleKbRemove(String sessionId, WsProtocol.ClientEvent.KbRemove event) {
    String documentId = event.documentId();
    if (documentId == null || documentId.isBlank()) {
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Document ID is required", "KB_INVALID_INPUT"));
      return;
    }
    try {
      RagService rag = sessionManager.getRag(sessionId);
      boolean found = rag.removeDocument(documentId);
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.KbRemoved(sessionId, documentId, found));
      logger.info("KB document removed: session={}, docId={}, found={}", sessionId, documentId, found);
    } catch (Exception e) {
      logger.error("KB remove failed: session={}", sessionId, e);
      connectionManager.broadcast(sessionId,
          new WsProtocol.ServerEvent.Error(sessionId, "Failed to remove document: " + e.getMessage(), "KB_REMOVE_FAILED"));
    }
  }

  // ============================================================================
  // Utilities
  // ============================================================================

  private void sendError(WsContext ctx, String sessionId, String message, String code) {
    send(ctx, new WsProtocol.ServerEvent.Error(sessionId, message, code));
  }

  private void send(WsContext ctx, WsProtocol.ServerEvent event) {
    try {
      ctx.send(objectMapper.writeValueAsString(event));
    } catch (Exception e) {
      logger.error("Failed to send {} to client", event.type(), e);
    }
  }

  /**
   * Shuts down the handler and its executor.
   */
  public void shutdown() {
    chatExecutor.shutdownNow();
    approvalFilters.values().forEach(WsToolApprovalFilter::cancelAll);
    approvalFilters.clear();
    runningTasks.clear();
    McpProxyTool.cancelAll();
    sessionMcpTools.clear();
  }
}
