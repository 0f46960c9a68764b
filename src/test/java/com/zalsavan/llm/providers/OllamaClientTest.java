package com.zalsavan.llm.providers;

import static com.zalsavan.llm.ChatChunk.Type.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.server.TestSupport;
import java.util.*;
import org.junit.jupiter.api.*;

class OllamaClientTest {

    @BeforeAll
    static void standIn() {
        TestSupport.startOllamaStandIn();
    }

    private static List<ChatChunk> chat(OllamaClient client, String text, List<Map<String, Object>> tools) {
        List<ChatChunk> chunks = new ArrayList<>();
        client.streamChat(List.of(Map.of("role", "user", "content", text)), tools, chunks::add);
        return chunks;
    }

    private static List<ChatChunk.Type> types(List<ChatChunk> chunks) {
        return chunks.stream().map(ChatChunk::getType).toList();
    }

    @Test
    void streamsContentThenDoneAndParsesToolCalls() {
        List<ChatChunk> chunks = chat(new OllamaClient("m"), "hello world", List.of());
        assertEquals(List.of(CONTENT, CONTENT, CONTENT, DONE), types(chunks));
        assertEquals("hello world  [system prompt: 0 chars]", chunks.stream()
                .map(ChatChunk::getContent).filter(Objects::nonNull).reduce("", String::concat));

        var tools = List.<Map<String, Object>>of(Map.of("type", "function", "function", Map.of("name", "t")));
        chunks = chat(new OllamaClient("m"), "call t {\"a\":1}", tools);
        assertEquals(List.of(TOOL_CALL, DONE), types(chunks));
        var call = chunks.getFirst().getToolCall().orElseThrow();
        assertEquals("t", call.getName());
        assertEquals(Map.of("a", 1), call.getArguments());
    }

    @Test
    void failuresBecomeOneErrorChunk() {
        List<ChatChunk> rejected = chat(new OllamaClient(null), "hi", List.of());
        assertEquals(List.of(ERROR), types(rejected));
        assertEquals("Ollama HTTP 400: model is required", rejected.getFirst().getContent());
        var unreachable = chat(new OllamaClient("m", "127.0.0.1:" + TestSupport.freePort()), "hi", List.of());
        assertEquals(List.of(ERROR), types(unreachable));
    }

    @Test
    void baseUrlAcceptsHostPortSchemeTrailingSlashAndNull() {
        assertEquals("http://h:1", OllamaClient.baseUrl("h:1/"));
        assertEquals("https://h:1", OllamaClient.baseUrl(" https://h:1 "));
        assertEquals(OllamaClient.DEFAULT_HOST, OllamaClient.baseUrl(null));
        assertEquals(OllamaClient.DEFAULT_HOST, OllamaClient.baseUrl(" "));
    }
}
