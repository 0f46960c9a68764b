package com.zalsavan.llm;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A chat model behind some provider. Implementations may be registered for {@link
 * java.util.ServiceLoader} under {@code META-INF/services/com.zalsavan.llm.LLMClient}.
 */
public interface LLMClient {

    /** Provider id, e.g. {@code "ollama"}. */
    String getProviderName();

    /** Model name. */
    String getModel();

    /**
     * Sends one chat request and streams the answer to {@code handler}: CONTENT chunks as text
     * arrives, one TOOL_CALL chunk per tool call the model makes, then DONE; or an ERROR chunk when
     * the request fails. Returns when the answer is complete, failed, or the thread is interrupted.
     *
     * @param messages chat messages: {@code role}, {@code content}, and {@code tool_calls} on
     *                 assistant messages or {@code tool_name} on tool results
     * @param tools    tool definitions, {@code {"type":"function","function":{name, description,
     *                 parameters}}}; may be empty
     * @param handler  receives the chunks
     */
    void streamChat(List<Map<String, Object>> messages, List<Map<String, Object>> tools,
                    Consumer<ChatChunk> handler);
}
