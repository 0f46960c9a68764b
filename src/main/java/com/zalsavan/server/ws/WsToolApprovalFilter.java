/*
 * Decides, before each tool call made by one agent in one session, whether the call may run.
 * isAllowed classifies the call's risk and then checks in order: a rejected risk refuses at once,
 * the autonomy level may waive approval, a tool in the trusted set passes, and otherwise
 * requestApproval broadcasts a tool_approve_request. That request blocks the calling thread until
 * handleApproval or cancelAll completes the matching future, or until 120 seconds pass.
 * pendingApprovals and trustedTools are shared between that blocked thread and the thread that
 * delivers client replies, so both are concurrent collections and autonomyLevel is volatile. Each
 * outcome is stored through AuditService and also broadcast as an audit_entry event.
 */
package com.zalsavan.server.ws;

import com.zalsavan.agents.execution.ToolCallFilter;
import com.zalsavan.server.audit.AuditService;
import com.zalsavan.server.tools.ServerShellTools;
import com.zalsavan.server.tools.ToolRisk;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket 模式下的工具调用审批过滤器。
 *
 * <p>实现 {@link ToolCallFilter} 接口，在工具执行前拦截并通过 WebSocket
 * 向客户端请求审批。支持 120 秒超时自动拒绝和"始终信任"白名单。
 *
 * <p>工作流程：
 * <ol>
 *   <li>工具执行前，{@link #isAllowed} 被调用</li>
 *   <li>根据风险等级判断是否需要审批</li>
 *   <li>通过 WebSocket 推送 tool_approve_request</li>
 *   <li>等待客户端 tool_approve 响应或超时</li>
 *   <li>返回审批结果（允许/拒绝）</li>
 * </ol>
 */
public final class WsToolApprovalFilter implements ToolCallFilter {

    private static final Logger logger = LoggerFactory.getLogger(WsToolApprovalFilter.class);

    /** 审批超时时间（秒） */
    private static final long APPROVAL_TIMEOUT_SECONDS = 120;

    private final String sessionId;
    private final String agentId;
    private final WsConnectionManager connectionManager;
    private final AuditService auditService;

    /** 等待审批的 toolCallId -> 待审批条目映射 */
    private final ConcurrentHashMap<String, PendingApproval> pendingApprovals = new ConcurrentHashMap<>();

    /**
     * 待审批条目：包含 Future 和工具名称
     */
    private record PendingApproval(CompletableFuture<Boolean> future, String toolName) {}

    /** 始终信任的工具列表（当前会话内有效） */
    private final Set<String> trustedTools = ConcurrentHashMap.newKeySet();

    /** 当前自主级别（线程安全） */
    private volatile AutonomyLevel autonomyLevel = AutonomyLevel.SUPERVISED;

    /**
     * One filter serves one sessionId and agentId pair, and both are stamped on every broadcast
     * and audit record it makes.
     */
    public WsToolApprovalFilter(String sessionId, String agentId,
                                 WsConnectionManager connectionManager,
                                 AuditService auditService) {
        this.sessionId = sessionId;
        this.agentId = agentId;
        this.connectionManager = connectionManager;
        this.auditService = auditService;
    }

    /**
     * 设置当前自主级别。
     *
     * @param level 新的自主级别
     */
    public void setAutonomyLevel(AutonomyLevel level) {
        // Because the field is volatile, the next isAllowed call on any thread sees the new level;
        // a call already past the level check keeps its decision.
        this.autonomyLevel = level;
        logger.info("Autonomy level updated: session={}, agent={}, level={}",
                sessionId, agentId, level);
    }

    @Override
    public boolean isAllowed(String toolName, Map<String, Object> arguments) {
        // Risk is computed before any check, so even calls approved without asking are audited
        // with their risk label.
        ToolRisk risk = classifyToolRisk(toolName, arguments);
        String summary = buildSummary(toolName, arguments);
        // The id is the first 8 characters of a random UUID, for example "3f2a9c1b". The approval
        // request and the audit entry of this call carry the same id.
        String toolCallId = UUID.randomUUID().toString().substring(0, 8);

        // 所有级别都拒绝权限提升
        if (risk.isRejected()) {
            logger.warn("Tool rejected (escalation): session={}, tool={}", sessionId, toolName);
            connectionManager.broadcast(sessionId,
                    new WsProtocol.ServerEvent.Error(
                            sessionId,
                            "Command rejected: privilege escalation is not allowed",
                            "TOOL_REJECTED"));
            // A rejected call produces both an error event with code TOOL_REJECTED and an audit
            // entry with decision rejected.
            recordAudit(toolCallId, toolName, risk, "rejected", summary);
            return false;
        }

        // 检查自主级别是否免审批
        if (!autonomyLevel.requiresApproval(risk)) {
            // The autonomy check comes before the trusted set, so at a level that waives approval
            // the audit says auto_approved even for a trusted tool.
            recordAudit(toolCallId, toolName, risk, "auto_approved", summary);
            return true;
        }

        // 检查是否在信任列表中
        if (trustedTools.contains(toolName)) {
            // Trust is keyed by tool name alone: once a name is in the set, later calls with any
            // arguments pass here, though a rejected risk has already returned false above.
            logger.debug("Tool auto-approved (trusted): session={}, tool={}", sessionId, toolName);
            recordAudit(toolCallId, toolName, risk, "trusted", summary);
            return true;
        }

        // 需要客户端审批
        return requestApproval(toolCallId, toolName, arguments, risk, summary);
    }

    /**
     * 处理客户端的审批响应。
     *
     * @param toolCallId 工具调用 ID
     * @param decision   审批决策：approve/reject/always
     * @return true 表示审批已处理
     */
    public boolean handleApproval(String toolCallId, String decision) {
        // remove rather than get lets each id be answered once; a second reply, or a reply after a
        // timeout or cancelAll, finds nothing and returns false.
        PendingApproval pending = pendingApprovals.remove(toolCallId);
        if (pending == null) {
            return false;
        }

        // Only approve and always allow the call; reject, any other string and null all count as a
        // refusal.
        boolean approved = "approve".equals(decision) || "always".equals(decision);
        if ("always".equals(decision)) {
            // The tool joins the trusted set before the future completes, so its next call skips
            // the approval round.
            trustedTools.add(pending.toolName());
            logger.info("Tool always-trusted: session={}, tool={}", sessionId, pending.toolName());
        }

        logger.info("Tool approval decision: toolCallId={}, decision={}, approved={}",
                toolCallId, decision, approved);

        // Completing the future wakes the thread blocked in requestApproval's get, which then
        // audits the decision and returns it.
        pending.future().complete(approved);
        return true;
    }

    /**
     * 始终信任指定工具（会话级）。
     */
    public void alwaysTrust(String toolName) {
        // Adds the name without looking at pending calls; approvals already waiting are not
        // completed by this.
        trustedTools.add(toolName);
        logger.info("Tool always-trusted for session: session={}, tool={}", sessionId, toolName);
    }

    /**
     * 取消所有待审批的操作。
     */
    public void cancelAll() {
        // Each waiting call gets false as if the user refused it, so its requestApproval audits it
        // as rejected; clear then empties the map, and a reply arriving later for one of those ids
        // gets false from handleApproval.
        pendingApprovals.forEach((id, pending) -> pending.future().complete(false));
        pendingApprovals.clear();
    }

    /**
     * 测试辅助方法：注册一个 pending approval，返回其 Future。
     * 仅供测试使用，避免直接操作私有字段。
     */
    CompletableFuture<Boolean> registerPendingForTesting(
            String toolCallId, String toolName) {
        // Registers an entry the same way requestApproval does but without broadcasting or
        // waiting, so handleApproval and cancelAll can be driven directly.
        var future = new CompletableFuture<Boolean>();
        pendingApprovals.put(toolCallId, new PendingApproval(future, toolName));
        return future;
    }

    // ======================== 私有方法 ========================

    private boolean requestApproval(String toolCallId, String toolName,
                                     Map<String, Object> arguments, ToolRisk risk, String summary) {
        // The client must echo toolCallId in tool_approve.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // The entry is stored before the request is broadcast, so a reply that arrives at once
        // still finds its future.
        pendingApprovals.put(toolCallId, new PendingApproval(future, toolName));

        // 推送审批请求到前端
        logger.info("Requesting tool approval: session={}, agent={}, tool={}, risk={}, toolCallId={}",
                sessionId, agentId, toolName, risk, toolCallId);

        connectionManager.broadcast(sessionId,
                new WsProtocol.ServerEvent.ToolApproveRequest(
                        sessionId, agentId, toolCallId, toolName, risk.label(), summary));

        // 等待审批结果或超时
        try {
            // Blocks the agent's thread for up to APPROVAL_TIMEOUT_SECONDS; when no reply comes by
            // then, get throws TimeoutException.
            Boolean result = future.get(APPROVAL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // The null check guards the unboxing; false from handleApproval or cancelAll goes to
            // the rejected branch below.
            if (result != null && result) {
                recordAudit(toolCallId, toolName, risk, "approved", summary);
                return true;
            }
            logger.info("Tool rejected by user: session={}, tool={}", sessionId, toolName);
            recordAudit(toolCallId, toolName, risk, "rejected", summary);
            return false;
        } catch (Exception e) {
            // This catch handles timeout, interruption and any other failure of get. All of them
            // are removed from the map and reported and audited as a timeout, so a late reply gets
            // false from handleApproval. An interruption (cancel) stays visible to the caller.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            pendingApprovals.remove(toolCallId);
            logger.warn("Tool approval timed out: session={}, tool={}", sessionId, toolName);
            connectionManager.broadcast(sessionId,
                    new WsProtocol.ServerEvent.Error(
                            sessionId, "Tool approval timed out for: " + toolName,
                            "APPROVAL_TIMEOUT"));
            recordAudit(toolCallId, toolName, risk, "timeout", summary);
            return false;
        }
    }

    /**
     * 记录审计条目并推送到 WebSocket 客户端。
     */
    private void recordAudit(String toolCallId, String toolName, ToolRisk risk, String decision,
                             String summary) {
        // One timestamp is taken and shared by the stored entry and the broadcast event, so both
        // show the same time.
        long timestamp = System.currentTimeMillis();

        // 记录到审计服务
        auditService.record(new AuditService.AuditEntry(
                toolCallId, agentId, toolName, risk.label(), decision, timestamp, summary));

        // 推送到前端 WebSocket
        connectionManager.broadcast(sessionId,
                new WsProtocol.ServerEvent.AuditEntry(
                        sessionId, toolCallId, agentId, toolName,
                        risk.label(), decision, timestamp, summary));
    }

    /**
     * 分类工具风险等级。
     */
    private ToolRisk classifyToolRisk(String toolName, Map<String, Object> arguments) {
        // 对 shell 工具，检查命令内容
        if ("shell".equals(toolName)) {
            Object command = arguments.get("command");
            if (command != null) {
                // Shell risk depends on the command text, so calls of the same shell tool can get
                // different levels from one call to the next.
                return ServerShellTools.classifyCommand(command.toString());
            }
            // A shell call without a command argument is treated as UNKNOWN.
            return ToolRisk.UNKNOWN;
        }

        // 对文件写入工具
        if ("file_write".equals(toolName)) {
            return ToolRisk.WRITE;
        }

        // 对文件读取工具
        if ("file_read".equals(toolName)) {
            return ToolRisk.READ_ONLY;
        }

        // 对 git 只读命令
        if ("git".equals(toolName)) {
            // git and git_write are separate tool names; the first is classed READ_ONLY and the
            // second DESTRUCTIVE without looking at their arguments.
            return ToolRisk.READ_ONLY;
        }

        // 对 git 写命令
        if ("git_write".equals(toolName)) {
            return ToolRisk.DESTRUCTIVE;
        }

        // 其他工具风险未知
        return ToolRisk.UNKNOWN;
    }

    /**
     * 构建工具调用摘要（用于前端审批卡片展示）。
     */
    private String buildSummary(String toolName, Map<String, Object> arguments) {
        // Null or empty arguments fall back to the bare tool name, for example "file_read".
        if (arguments == null || arguments.isEmpty()) {
            return toolName;
        }

        // 有 command 参数时只显示命令内容
        Object detail = arguments.containsKey("command")
                ? arguments.get("command")
                : arguments;

        // String.valueOf renders the command, or else the whole map through its toString, giving
        // text such as {path=a.txt}.
        String summary = String.valueOf(detail);
        // Longer text keeps its first 200 characters and gains "...", so a summary is at most 203
        // characters.
        if (summary.length() > 200) {
            summary = summary.substring(0, 200) + "...";
        }
        return summary;
    }
}
