/*
 * Checks that a proxied MCP tool call keeps its caller waiting until a matching completion
 * arrives. The test starts the call on its own thread and waits until that thread is parked. It
 * then sends completions with an unknown id and with a null id, and expects both to leave the call
 * pending. Finally it expects cancelAll to end the wait with an IllegalStateException carrying a
 * fixed message.
 */
package com.zalsavan.server.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.server.ws.WsConnectionManager;
import com.zalsavan.tools.method.DynamicToolMethod;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class McpProxyToolTest {

    @Test
    void pendingCallIgnoresUnknownIdsAndFailsOnCancelAll() throws Exception {
        // Without connections the broadcast does nothing and the call waits for a client result.
        DynamicToolMethod tool = McpProxyTool.toDynamicToolMethod("search", "d", Map.of(), "srv",
                "s-1", new WsConnectionManager(new ObjectMapper()));
        Thread[] caller = new Thread[1];
        // Carries invoke's return value or throwable out of the caller thread, so the test can
        // inspect the outcome without joining that thread.
        CompletableFuture<Object> result = new CompletableFuture<>();
        caller[0] = Thread.ofPlatform().start(() -> {
            try {
                result.complete(tool.invoke(Map.of("q", "x")));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // The test expects invoke to wait with a timeout. Until the caller thread reaches
        // TIMED_WAITING the call may not be pending yet, and the completions below would prove
        // nothing. The test gives up polling after 5 seconds.
        while (caller[0].getState() != Thread.State.TIMED_WAITING && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(Thread.State.TIMED_WAITING, caller[0].getState(), "call never started waiting");

        McpProxyTool.completeCall("mcp-unknown", "late", null);
        McpProxyTool.completeCall(null, null, "boom");
        // Gives a wrongly matched completion time to reach the future before isDone is checked.
        Thread.sleep(100);
        assertFalse(result.isDone(), "an unknown id completed the pending call");

        // Called on the class rather than on the tool. The failure surfaces in the caller thread
        // as a thrown exception, which the future wraps in ExecutionException.
        McpProxyTool.cancelAll();
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> result.get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertEquals("MCP tool call cancelled", e.getCause().getMessage());
    }
}
