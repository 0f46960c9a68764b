/*
 * Sends one chat request to an Ollama server's chat endpoint and turns its streamed reply into
 * ChatChunk calls on the handler. streamChat builds a JSON body, posts it, and reads the reply
 * line by line; each non-blank line is parsed and handed to readLine, which forwards content and
 * tool calls and reports whether an error or "done" ended the answer. A non-200 status becomes one
 * ERROR chunk carrying the server's message, and a stream that ends without "done" also becomes an
 * ERROR. The HTTP client, URI and mapper are set once and shared by every call.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ToolCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of an Ollama server's {@code /api/chat}, streaming its NDJSON answer. The server's
 * address comes from {@code OLLAMA_HOST} (with or without {@code http://}), by default
 * {@code http://127.0.0.1:11434}.
 */
public final class OllamaClient implements LLMClient {

    private static final Logger logger = LoggerFactory.getLogger(OllamaClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String DEFAULT_HOST = "http://127.0.0.1:11434";

    private final String model;
    private final URI chatUri;
    private final HttpClient http;

    /** A client of {@code model} on the server {@code OLLAMA_HOST} names. */
    public OllamaClient(String model) {
        this(model, EnvLoader.get("OLLAMA_HOST"));
    }

    /**
     * Takes the host directly instead of reading OLLAMA_HOST.
     */
    OllamaClient(String model, String host) {
        this.model = model;
        this.chatUri = URI.create(baseUrl(host) + "/api/chat");
        // Only a 10-second connect timeout is set; no per-request timeout is given, so a long
        // streamed answer is not cut off.
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    static String baseUrl(String host) {
        if (host == null || host.isBlank()) {
            return DEFAULT_HOST;
        }
        String url = host.strip().contains("://") ? host.strip() : "http://" + host.strip();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public String getProviderName() {
        return "ollama";
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public void streamChat(List<Map<String, Object>> messages, List<Map<String, Object>> tools,
                           Consumer<ChatChunk> handler) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", messages);
        // The tools key is left out when there are no tools.
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
        }
        // Streaming makes the server send one JSON object per line, which the loop below reads.
        body.put("stream", true);
        try {
            HttpRequest request = HttpRequest.newBuilder(chatUri)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)))
                    .build();
            HttpResponse<InputStream> response =
                    http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                // The whole error body is read, with its lines joined without separators, before
                // errorMessage picks out the "error" field.
                if (response.statusCode() != 200) {
                    handler.accept(ChatChunk.error("Ollama HTTP " + response.statusCode() + ": "
                            + errorMessage(reader.lines().reduce("", String::concat))));
                    return;
                }
                String line;
                // Stops early once readLine reports an error or done, so no ERROR is sent after
                // DONE.
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank() && readLine(MAPPER.readTree(line), handler)) {
                        return;
                    }
                }
                // Reached only when the stream closed without a "done" or "error" object.
                handler.accept(ChatChunk.error("Ollama answer ended before it was done"));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and sends no chunk, so an interrupted chat ends
            // silently.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Reading the body of an interrupted request fails with an IOException; a cancelled
            // chat reports nothing.
            if (!Thread.currentThread().isInterrupted()) {
                logger.warn("Ollama request to {} failed: {}", chatUri, e.toString());
                handler.accept(ChatChunk.error("Ollama request to " + chatUri + " failed: " + e));
            }
        }
    }

    /** Forwards one NDJSON object; returns true when the answer is over. */
    private static boolean readLine(JsonNode node, Consumer<ChatChunk> handler)
            throws IOException {
        // An "error" field ends the answer even if the line carries content.
        if (node.hasNonNull("error")) {
            handler.accept(ChatChunk.error(node.get("error").asText()));
            return true;
        }
        JsonNode message = node.path("message");
        // A missing or empty content gives no chunk; a line with both content and "done" forwards
        // the content before DONE.
        String content = message.path("content").asText("");
        if (!content.isEmpty()) {
            handler.accept(ChatChunk.content(content));
        }
        // A missing tool_calls node iterates zero times.
        for (JsonNode call : message.path("tool_calls")) {
            JsonNode function = call.path("function");
            JsonNode arguments = function.path("arguments");
            // Some servers send the arguments as a JSON string rather than an object.
            if (arguments.isTextual()) {
                // A string that does not parse throws an IOException, which streamChat turns into
                // an ERROR chunk.
                arguments = MAPPER.readTree(arguments.asText());
            }
            // Arguments that are not a JSON object, such as an array or a missing node, become an
            // empty map.
            @SuppressWarnings("unchecked")
            Map<String, Object> args = arguments.isObject()
                    ? MAPPER.convertValue(arguments, Map.class) : Map.of();
            handler.accept(ChatChunk.toolCall(new ToolCall(function.path("name").asText(), args)));
        }
        if (node.path("done").asBoolean(false)) {
            handler.accept(ChatChunk.done());
            return true;
        }
        return false;
    }

    /**
     * Falls back to the raw body when it is not JSON or has no "error" field.
     */
    private static String errorMessage(String body) {
        try {
            JsonNode node = MAPPER.readTree(body);
            return node.hasNonNull("error") ? node.get("error").asText() : body;
        } catch (IOException e) {
            return body;
        }
    }
}
