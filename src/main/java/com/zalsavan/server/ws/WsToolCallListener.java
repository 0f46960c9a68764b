/*
 * Reports each tool call of one agent to the session's WebSocket clients, as a tool_start event
 * before the call and a tool_result event after it. onToolCallStart creates a short random id and
 * stores it under the tool name, and onToolCallComplete removes it again so both events carry the
 * same toolCallId. This id is generated on its own and differs from the one WsToolApprovalFilter
 * uses for the same call.
 */
package com.zalsavan.server.ws;

import com.zalsavan.agents.execution.ToolCallListener;
import com.zalsavan.server.tools.ServerShellTools;
import com.zalsavan.server.tools.ToolRisk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket 版本的工具调用监听器，监听 Agent 工具调用和执行结果，
 * 并通过 WebSocket 广播到前端。
 *
 * <p>实现 {@link ToolCallListener} 接口，在 Agent 执行工具前后
 * 通过 WebSocket 推送事件：
 * <ul>
 *   <li>工具调用开始 → 推送 ToolStart 事件</li>
 *   <li>工具调用完成 → 推送 ToolResult 事件</li>
 * </ul>
 *
 * <p>与 {@link WsToolApprovalFilter} 协作：
 * <ul>
 *   <li>ToolCallFilter 负责审批判定（是否允许执行）</li>
 *   <li>ToolCallListener 负责通知（告知前端发生了什么）</li>
 * </ul>
 */
public final class WsToolCallListener implements ToolCallListener {

    private static final Logger logger = LoggerFactory.getLogger(WsToolCallListener.class);

    private final String sessionId;
    private final String agentId;
    private final WsConnectionManager connectionManager;

    /** 工具名称 -> 临时调用 ID 映射（用于 ToolStart 和 ToolResult 关联） */
    private final ConcurrentHashMap<String, String> activeToolCalls = new ConcurrentHashMap<>();

    public WsToolCallListener(String sessionId, String agentId,
                              WsConnectionManager connectionManager) {
        this.sessionId = sessionId;
        this.agentId = agentId;
        this.connectionManager = connectionManager;
    }

    @Override
    public void onToolCallStart(String toolName, Map<String, Object> arguments) {
        String toolCallId = UUID.randomUUID().toString().substring(0, 8);
        // The map holds one id per tool name; a second start of the same name before its
        // completion replaces the first id, and the completion takes whichever id is stored.
        activeToolCalls.put(toolName, toolCallId);

        String risk = classifyRisk(toolName, arguments);

        logger.info("Tool call started: session={}, agent={}, tool={}, risk={}",
                sessionId, agentId, toolName, risk);

        connectionManager.broadcast(sessionId,
                new WsProtocol.ServerEvent.ToolStart(
                        sessionId, agentId, toolCallId, toolName, arguments, risk));
    }

    @Override
    public void onToolCallComplete(String toolName, Object result,
                                    boolean success, long latencyMs) {
        // remove lets a stored id serve one completion only; a later completion of the same name
        // finds nothing and falls back to the fixed id.
        String toolCallId = activeToolCalls.remove(toolName);
        if (toolCallId == null) {
            // 没有匹配的 start 事件时使用占位 ID
            toolCallId = "unknown";
        }

        // 截断过长的结果（避免 WebSocket 消息过大）
        String resultStr = result != null ? result.toString() : "";
        // Results over 10000 characters keep the first 10000 and gain a truncation marker; a null
        // result is sent as an empty string.
        if (resultStr.length() > 10000) {
            resultStr = resultStr.substring(0, 10000) + "\n... (truncated)";
        }

        logger.info("Tool call completed: session={}, agent={}, tool={}, success={}, duration={}ms",
                sessionId, agentId, toolName, success, latencyMs);

        connectionManager.broadcast(sessionId,
                new WsProtocol.ServerEvent.ToolResult(
                        sessionId, agentId, toolCallId, toolName, latencyMs, resultStr));
    }

    /**
     * 获取当前活跃工具调用的 ID。
     *
     * @param toolName 工具名称
     * @return 工具调用 ID，null 表示无匹配
     */
    public String getToolCallId(String toolName) {
        // Reads without removing, so it returns an id only between a tool's start and its
        // completion.
        return activeToolCalls.get(toolName);
    }

    /**
     * 根据工具类型快速判断风险等级（用于前端渲染风险标签）。
     */
    private String classifyRisk(String toolName, Map<String, Object> arguments) {
        // shell 命令按命令内容分类
        if ("shell".equals(toolName)) {
            Object command = arguments.get("command");
            if (command != null) {
                return ServerShellTools.classifyCommand(command.toString()).label();
            }
        }

        // 文件写入属于写操作
        if ("file_write".equals(toolName)) {
            return ToolRisk.WRITE.label();
        }

        // 文件读取
        if ("file_read".equals(toolName)) {
            return ToolRisk.READ_ONLY.label();
        }

        // Any tool besides a shell call with a command, file_write and file_read, git included,
        // gets the UNKNOWN label here, and so does a shell call without a command.
        return ToolRisk.UNKNOWN.label();
    }
}
