/*
 * Defines the JSON messages carried over the WebSocket as Java records for Jackson. Incoming
 * messages are read into ClientEvent, whose subtype is chosen from the "type" field through the
 * name table on that interface. Outgoing messages are ServerEvent records that carry their own
 * version and type string as ordinary components, so they serialize as flat objects. Each
 * ServerEvent record has a short constructor that fills v with PROTOCOL_VERSION and type with a
 * fixed name, so callers pass only the payload. The shared records at the end are nested inside
 * events in either direction, for example AgentInfo in TeamUpdate and RoleDef in AgentAdd.
 */
package com.zalsavan.server.ws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

/**
 * WebSocket 协议定义。
 */
public final class WsProtocol {

    /**
     * The private constructor keeps the class a holder of constants and nested types; nothing in
     * it creates an instance.
     */
    private WsProtocol() {}

    /**
     * Written as v on every outgoing event built through the short constructors; the v of an
     * incoming event is kept as sent and is not compared with this value anywhere in this class.
     */
    public static final int PROTOCOL_VERSION = 1;

    // ======================== 入站事件（客户端 → 服务端） ========================

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type"
    )
    @JsonSubTypes({
            // The type field picks the record:
            // {"type":"kb_search","v":1,"sessionId":"s1","query":"q"} becomes a KbSearch whose
            // limit and threshold are null, since they are boxed types. The name is used only to
            // choose the subtype and is not a component of any ClientEvent record. A type name
            // missing from this table makes Jackson fail the read instead of producing an event.
            @JsonSubTypes.Type(value = ClientEvent.Chat.class, name = "chat"),
            @JsonSubTypes.Type(value = ClientEvent.AgentAdd.class, name = "agent_add"),
            @JsonSubTypes.Type(value = ClientEvent.AgentRemove.class, name = "agent_remove"),
            @JsonSubTypes.Type(value = ClientEvent.ToolApprove.class, name = "tool_approve"),
            @JsonSubTypes.Type(value = ClientEvent.Cancel.class, name = "cancel"),
            @JsonSubTypes.Type(value = ClientEvent.McpTools.class, name = "mcp_tools"),
            @JsonSubTypes.Type(value = ClientEvent.McpResult.class, name = "mcp_result"),
            @JsonSubTypes.Type(value = ClientEvent.SetAutonomy.class, name = "set_autonomy"),
            @JsonSubTypes.Type(value = ClientEvent.KbAdd.class, name = "kb_add"),
            @JsonSubTypes.Type(value = ClientEvent.KbSearch.class, name = "kb_search"),
            @JsonSubTypes.Type(value = ClientEvent.KbList.class, name = "kb_list"),
            @JsonSubTypes.Type(value = ClientEvent.KbRemove.class, name = "kb_remove")
    })
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public sealed interface ClientEvent {
        // Every client message carries v and sessionId, so code holding a plain ClientEvent can
        // read both without knowing the subtype.
        int v();
        String sessionId();

        /** 发送用户消息给 Agent 团队 */
        record Chat(
                int v,
                String sessionId,
                String message
        ) implements ClientEvent {
        }

        /** 动态添加 Agent */
        record AgentAdd(
                int v,
                String sessionId,
                String role,
                @JsonProperty("provider") String provider,
                @JsonProperty("model") String model,
                @JsonProperty("goal") String goal,
                @JsonProperty("domain") String domain,
                @JsonProperty("name") String name,
                @JsonProperty("roles") List<RoleDef> roles
        ) implements ClientEvent {
        }

        /** 移除 Agent */
        record AgentRemove(
                int v,
                String sessionId,
                String agentId
        ) implements ClientEvent {
        }

        /** 工具审批决策 */
        record ToolApprove(
                int v,
                String sessionId,
                String toolCallId,
                String decision
        ) implements ClientEvent {
        }

        /** 取消当前执行 */
        record Cancel(
                int v,
                String sessionId
        ) implements ClientEvent {
        }

        /** 客户端上报可用 MCP 工具 */
        record McpTools(
                int v,
                String sessionId,
                List<McpToolDef> tools
        ) implements ClientEvent {
        }

        /** 客户端返回 MCP 工具执行结果 */
        record McpResult(
                int v,
                String sessionId,
                String toolCallId,
                String result,
                String error
        ) implements ClientEvent {
        }

        /** 客户端请求切换自主级别 */
        record SetAutonomy(
                int v,
                String sessionId,
                String level
        ) implements ClientEvent {
        }

        /** 知识库：添加文档 */
        record KbAdd(
                int v,
                String sessionId,
                String content,
                @JsonProperty("metadata") Map<String, Object> metadata
        ) implements ClientEvent {
        }

        /** 知识库：语义搜索 */
        record KbSearch(
                int v,
                String sessionId,
                String query,
                @JsonProperty("limit") Integer limit,
                @JsonProperty("threshold") Double threshold
        ) implements ClientEvent {
        }

        /** 知识库：列出所有文档 */
        record KbList(
                int v,
                String sessionId
        ) implements ClientEvent {
        }

        /** 知识库：删除文档 */
        record KbRemove(
                int v,
                String sessionId,
                String documentId
        ) implements ClientEvent {
        }
    }

    // ======================== 出站事件（服务端 → 客户端） ========================

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public sealed interface ServerEvent {
        /**
         * Outgoing events have no type table; v, type and sessionId are record components that
         * Jackson writes like any other field, so the type string stored in each record is exactly
         * what the client receives.
         */
        int v();
        /**
         * The canonical constructors take type as an argument, so the fixed names below hold only
         * for events made through the short constructors.
         */
        String type();
        String sessionId();

        /** Agent 流式输出 token */
        record Token(
                int v,
                String type,
                String sessionId,
                String agentId,
                String content
        ) implements ServerEvent {
            /**
             * One piece of streamed agent text, written as
             * {"v":1,"type":"token","sessionId":...,"agentId":...,"content":...}, with any null
             * field left out.
             */
            public Token(String sessionId, String agentId, String content) {
                this(PROTOCOL_VERSION, "token", sessionId, agentId, content);
            }
        }

        /** 工具调用开始 */
        record ToolStart(
                int v,
                String type,
                String sessionId,
                String agentId,
                String toolCallId,
                String tool,
                Map<String, Object> args,
                String risk
        ) implements ServerEvent {
            /**
             * args is written as a nested JSON object built from the map's entries; risk arrives
             * as a label string the caller has already computed.
             */
            public ToolStart(String sessionId, String agentId, String toolCallId,
                             String tool, Map<String, Object> args, String risk) {
                this(PROTOCOL_VERSION, "tool_start", sessionId, agentId, toolCallId, tool, args, risk);
            }
        }

        /** 工具审批请求（需要客户端确认） */
        record ToolApproveRequest(
                int v,
                String type,
                String sessionId,
                String agentId,
                String toolCallId,
                String tool,
                String risk,
                String summary
        ) implements ServerEvent {
            /**
             * toolCallId is the key the client must send back in its tool_approve event; summary
             * is the short text shown on the approval card.
             */
            public ToolApproveRequest(String sessionId, String agentId, String toolCallId,
                                      String tool, String risk, String summary) {
                this(PROTOCOL_VERSION, "tool_approve_request", sessionId, agentId,
                        toolCallId, tool, risk, summary);
            }
        }

        /** 工具执行结果 */
        record ToolResult(
                int v,
                String type,
                String sessionId,
                String agentId,
                String toolCallId,
                String tool,
                long duration,
                String result
        ) implements ServerEvent {
            /**
             * duration is a primitive long, so it is always written, even as 0; result is sent as
             * the caller passes it, already shortened if the caller did so.
             */
            public ToolResult(String sessionId, String agentId, String toolCallId,
                              String tool, long duration, String result) {
                this(PROTOCOL_VERSION, "tool_result", sessionId, agentId, toolCallId,
                        tool, duration, result);
            }
        }

        /** Agent 状态变更 */
        record AgentState(
                int v,
                String type,
                String sessionId,
                String agentId,
                String status,
                String role,
                String provider,
                String model
        ) implements ServerEvent {
            /**
             * Passes null for provider and model, which the NON_NULL rule leaves out, so a
             * status-only change sends just v, type, sessionId, agentId, status and role.
             */
            public AgentState(String sessionId, String agentId, String status, String role) {
                this(PROTOCOL_VERSION, "agent_state", sessionId, agentId, status, role, null, null);
            }
            /**
             * This form also sends provider and model, for changes that should report which
             * provider and model the agent uses.
             */
            public AgentState(String sessionId, String agentId, String status, String role,
                              String provider, String model) {
                this(PROTOCOL_VERSION, "agent_state", sessionId, agentId, status, role, provider, model);
            }
        }

        /** 团队状态更新 */
        record TeamUpdate(
                int v,
                String type,
                String sessionId,
                List<AgentInfo> agents,
                String strategy
        ) implements ServerEvent {
            /**
             * agents is the whole team as AgentInfo records; a null list is left out, while an
             * empty list is still written as [].
             */
            public TeamUpdate(String sessionId, List<AgentInfo> agents, String strategy) {
                this(PROTOCOL_VERSION, "team_update", sessionId, agents, strategy);
            }
        }

        /** 对话轮次完成 */
        record Done(
                int v,
                String type,
                String sessionId,
                Usage usage
        ) implements ServerEvent {
            /**
             * Marks the end of one conversation turn; a null usage is left out of the JSON.
             */
            public Done(String sessionId, Usage usage) {
                this(PROTOCOL_VERSION, "done", sessionId, usage);
            }
        }

        /** 错误事件 */
        record Error(
                int v,
                String type,
                String sessionId,
                String message,
                String code
        ) implements ServerEvent {
            /**
             * code is a short machine-readable tag, such as TOOL_REJECTED or APPROVAL_TIMEOUT sent
             * by WsToolApprovalFilter, while message is text for people.
             */
            public Error(String sessionId, String message, String code) {
                this(PROTOCOL_VERSION, "error", sessionId, message, code);
            }
            /**
             * Delegates with a null code, so the JSON has no code field at all rather than
             * "code":null.
             */
            public Error(String sessionId, String message) {
                this(sessionId, message, null);
            }
        }

        /** 连接已绑定到会话（携带会话能力凭证） */
        record SessionBound(
                int v,
                String type,
                String sessionId,
                String capability
        ) implements ServerEvent {
            public SessionBound(String sessionId, String capability) {
                this(PROTOCOL_VERSION, "session_bound", sessionId, capability);
            }
        }

        /** 请求客户端执行 MCP 工具 */
        record McpCall(
                int v,
                String type,
                String sessionId,
                String toolCallId,
                String server,
                String tool,
                Map<String, Object> args
        ) implements ServerEvent {
            /**
             * The matching inbound event is McpResult, which carries the same toolCallId with
             * either result or error.
             */
            public McpCall(String sessionId, String toolCallId, String server,
                           String tool, Map<String, Object> args) {
                this(PROTOCOL_VERSION, "mcp_call", sessionId, toolCallId, server, tool, args);
            }
        }

        /** 索引开始 */
        record IndexStart(
                int v,
                String type,
                String sessionId,
                String path,
                int totalFiles
        ) implements ServerEvent {
            public IndexStart(String sessionId, String path, int totalFiles) {
                this(PROTOCOL_VERSION, "index_start", sessionId, path, totalFiles);
            }
        }

        /** 索引进度 */
        record IndexProgress(
                int v,
                String type,
                String sessionId,
                int indexedFiles,
                int totalFiles,
                String currentFile
        ) implements ServerEvent {
            /**
             * indexedFiles and totalFiles let the client show progress as a fraction, for example
             * 30 of 120 files, with currentFile naming the file being worked on.
             */
            public IndexProgress(String sessionId, int indexedFiles, int totalFiles, String currentFile) {
                this(PROTOCOL_VERSION, "index_progress", sessionId, indexedFiles, totalFiles, currentFile);
            }
        }

        /** 索引完成 */
        record IndexDone(
                int v,
                String type,
                String sessionId,
                int fileCount,
                int chunkCount
        ) implements ServerEvent {
            /**
             * Both counts are primitive ints and always written, so an index run over no files is
             * reported as fileCount 0 and chunkCount 0.
             */
            public IndexDone(String sessionId, int fileCount, int chunkCount) {
                this(PROTOCOL_VERSION, "index_done", sessionId, fileCount, chunkCount);
            }
        }

        /** 自主级别变更通知 */
        record AutonomyChanged(
                int v,
                String type,
                String sessionId,
                String level
        ) implements ServerEvent {
            /**
             * level is the new level as a string; it is the outbound counterpart of the
             * SetAutonomy request.
             */
            public AutonomyChanged(String sessionId, String level) {
                this(PROTOCOL_VERSION, "autonomy_changed", sessionId, level);
            }
        }

        /** 审计日志条目（实时推送） */
        record AuditEntry(
                int v,
                String type,
                String sessionId,
                String toolCallId,
                String agentId,
                String tool,
                String risk,
                String decision,
                long timestamp,
                String summary
        ) implements ServerEvent {
            /**
             * timestamp is epoch milliseconds as taken in WsToolApprovalFilter.recordAudit, and
             * decision is one of the strings that filter passes, such as approved, trusted or
             * timeout.
             */
            public AuditEntry(String sessionId, String toolCallId, String agentId,
                              String tool, String risk, String decision,
                              long timestamp, String summary) {
                this(PROTOCOL_VERSION, "audit_entry", sessionId, toolCallId, agentId,
                        tool, risk, decision, timestamp, summary);
            }
        }

        /** 知识库：文档已添加 */
        record KbAdded(
                int v,
                String type,
                String sessionId,
                String documentId
        ) implements ServerEvent {
            /**
             * documentId is the id a later kb_remove request would name.
             */
            public KbAdded(String sessionId, String documentId) {
                this(PROTOCOL_VERSION, "kb_added", sessionId, documentId);
            }
        }

        /** 知识库：搜索结果 */
        record KbSearchResult(
                int v,
                String type,
                String sessionId,
                List<KbSearchHit> results
        ) implements ServerEvent {
            /**
             * Each KbSearchHit in results carries its document id, matched content, score and
             * metadata.
             */
            public KbSearchResult(String sessionId, List<KbSearchHit> results) {
                this(PROTOCOL_VERSION, "kb_search_result", sessionId, results);
            }
        }

        /** 知识库：文档列表 */
        record KbListResult(
                int v,
                String type,
                String sessionId,
                List<KbDocInfo> documents,
                int totalCount
        ) implements ServerEvent {
            /**
             * totalCount is sent as its own field, apart from the size of the documents list.
             */
            public KbListResult(String sessionId, List<KbDocInfo> documents, int totalCount) {
                this(PROTOCOL_VERSION, "kb_list_result", sessionId, documents, totalCount);
            }
        }

        /** 知识库：文档已删除 */
        record KbRemoved(
                int v,
                String type,
                String sessionId,
                String documentId,
                boolean found
        ) implements ServerEvent {
            /**
             * found is a primitive boolean and is written even when false, so the client can tell
             * a removed document from an id that matched nothing.
             */
            public KbRemoved(String sessionId, String documentId, boolean found) {
                this(PROTOCOL_VERSION, "kb_removed", sessionId, documentId, found);
            }
        }
    }

    // ======================== 通用 DTO ========================

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record AgentInfo(
            String id,
            String name,
            String role,
            String status,
            String provider,
            String model,
            String goal,
            List<String> tools,
            List<String> roles
    ) {
    }

    /**
     * Both fields are primitives, so a usage object always has tokens and cost, even when both are
     * 0.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Usage(
            int tokens,
            double cost
    ) {
    }

    /**
     * One entry of AgentAdd.roles, giving the name, goal and domain of a role for the added agent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record RoleDef(
            String name,
            String goal,
            String domain
    ) {
    }

    /** MCP 工具定义（客户端 → 服务端） */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record McpToolDef(
            String server,
            String name,
            String description,
            Map<String, Object> inputSchema
    ) {
    }

    /**
     * score is a primitive double and always present; metadata is left out when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record KbSearchHit(
            String documentId,
            String content,
            double score,
            Map<String, Object> metadata
    ) {
    }

    /**
     * preview and contentLength describe a document in a list without sending its full content.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record KbDocInfo(
            String id,
            String preview,
            int contentLength,
            Map<String, Object> metadata
    ) {
    }
}
