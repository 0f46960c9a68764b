package com.zalsavan.server.tools;

import com.zalsavan.server.ws.WsConnectionManager;
import com.zalsavan.server.ws.WsProtocol;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies tools of MCP servers that run on the client: a call is sent to the session's clients as
 * an {@code mcp_call} event, and the calling thread waits until the client's result arrives
 * through {@link #completeCall}.
 */
public final class McpProxyTool {

    private static final Logger logger = LoggerFactory.getLogger(McpProxyTool.class);

    /** A call without a client result after this long fails. */
    private static final long CALL_TIMEOUT_SECONDS = 120;

    /** Calls waiting for a client result, by tool call id. */
    private static final ConcurrentHashMap<String, CompletableFuture<String>> pendingCalls =
            new ConcurrentHashMap<>();

    private McpProxyTool() {
    }

    /**
     * Creates a tool that forwards each call to the session's clients and returns their result.
     *
     * @param name              the MCP tool name
     * @param description       what the tool does, for the model
     * @param inputSchema       JSON schema of the arguments
     * @param server            the MCP server that owns the tool
     * @param sessionId         the session whose clients run the tool
     * @param connectionManager broadcasts the call to the session
     * @return the proxy tool
     */
    public static DynamicToolMethod toDynamicToolMethod(String name, String description,
                                                        Map<String, Object> inputSchema, String server,
                                                        String sessionId,
                                                        WsConnectionManager connectionManager) {
        return new DynamicToolMethod(name, description, inputSchema,
                args -> call(name, server, sessionId, connectionManager, args));
    }

    /**
     * Completes the pending call {@code toolCallId}: with {@code result}, or as failed with the
     * message {@code error} when that is not null. Unknown ids are logged and ignored.
     */
    public static void completeCall(String toolCallId, String result, String error) {
        CompletableFuture<String> future = toolCallId == null ? null : pendingCalls.remove(toolCallId);
        if (future == null) {
            logger.warn("MCP result for unknown or finished call: toolCallId={}", toolCallId);
            return;
        }
        if (error != null) {
            future.completeExceptionally(new IllegalStateException(error));
        } else {
            future.complete(result == null ? "" : result);
        }
    }

    /** Fails every pending call. */
    public static void cancelAll() {
        pendingCalls.forEach((id, future) ->
                future.completeExceptionally(new IllegalStateException("MCP tool call cancelled")));
        pendingCalls.clear();
    }

    private static String call(String name, String server, String sessionId,
                               WsConnectionManager connectionManager, Map<String, Object> args) {
        String toolCallId = "mcp-" + UUID.randomUUID();
        CompletableFuture<String> future = new CompletableFuture<>();
        // Registered before the broadcast, so an immediate reply finds it.
        pendingCalls.put(toolCallId, future);
        try {
            logger.info("MCP call: session={}, server={}, tool={}, toolCallId={}",
                    sessionId, server, name, toolCallId);
            connectionManager.broadcast(sessionId, new WsProtocol.ServerEvent.McpCall(
                    sessionId, toolCallId, server, name, args == null ? Map.of() : args));
            return future.get(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("MCP tool " + server + "/" + name + " got no result within "
                    + CALL_TIMEOUT_SECONDS + " seconds");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("MCP tool " + server + "/" + name + " was interrupted");
        } finally {
            pendingCalls.remove(toolCallId);
        }
    }
}
