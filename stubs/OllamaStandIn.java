// Stand-in for an Ollama server, for local runs and tests only. It is NOT the real thing and runs no model:
// it computes every answer from the request (no canned replies).
// Run: java stubs/OllamaStandIn.java [port] [delayMs]   (listens on 127.0.0.1, default port 11434)
// Answers only POST /api/chat (anything else: 404):
//   - body not valid JSON, no model, or no non-empty messages array -> 400 {"error": "..."}
//   - last message "call <tool> <json object>" with <tool> among the request's tools -> that tool call
//   - last message a tool result -> "Tool <name> returned: <content>"
//   - otherwise -> the last user message echoed word by word, then " [system prompt: N chars]"
// "stream" defaults to true (NDJSON, one object per line). OLLAMA_STANDIN_DELAY_MS (default 0), or the
// second argument, sets a delay in milliseconds between streamed lines (useful for testing cancellation).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OllamaStandIn {
    private static final Pattern CALL = Pattern.compile("(?s)call\\s+(\\S+)\\s+(\\{.*})");
    private static long delayMs;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        String delay = args.length > 1 ? args[1] : System.getenv("OLLAMA_STANDIN_DELAY_MS");
        delayMs = delay == null || delay.isBlank() ? 0 : Long.parseLong(delay.trim());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OllamaStandIn::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        System.out.println("Ollama stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (!method.equals("POST") || !path.equals("/api/chat")) {
                // The real Ollama server also serves other endpoints, such as /api/generate and
                // /api/tags. Here every request other than POST /api/chat gets a 404.
                sendJson(ex, 404, Map.of("error", method + " " + path + " not found (only POST /api/chat is served)"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String error;
            Object req = null;
            try {
                req = body.isBlank() ? null : Json.parse(body);
                error = validate(req);
            } catch (IllegalArgumentException e) {
                error = "invalid JSON: " + e.getMessage();
            }
            if (error != null) {
                sendJson(ex, 400, Map.of("error", error));
            } else {
                reply(ex, (Map<?, ?>) req);
            }
        } catch (IOException e) {
            // The client went away (e.g. cancelled mid-stream): nothing left to answer.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private static String validate(Object req) {
        if (req == null) return "missing request body";
        if (!(req instanceof Map<?, ?> m)) return "request body must be a JSON object";
        // Any non-blank model name is accepted here. Ollama answers with an error for a model it
        // has not pulled.
        if (!(m.get("model") instanceof String model) || model.isBlank()) return "model is required";
        if (!(m.get("messages") instanceof List<?> msgs) || msgs.isEmpty()) return "messages must be a non-empty array";
        if (!msgs.stream().allMatch(msg -> msg instanceof Map)) return "each message must be a JSON object";
        if (m.containsKey("stream") && !(m.get("stream") instanceof Boolean)) return "stream must be a boolean";
        return null;
    }

    private static void reply(HttpExchange ex, Map<?, ?> req) throws IOException, InterruptedException {
        // Only model, messages, tools and stream are read. Fields that Ollama honours, such as
        // options and format, are ignored.
        String model = (String) req.get("model");
        List<?> messages = list(req.get("messages"));
        Map<?, ?> last = map(messages.getLast());
        List<?> calls = toolCalls(last, list(req.get("tools")));
        List<String> texts = new ArrayList<>();
        if (calls != null) {
            texts.add("");
        } else if ("tool".equals(last.get("role"))) {
            texts.add("Tool " + toolName(messages) + " returned: " + str(last.get("content")));
        } else {
            String user = messages.reversed().stream().map(OllamaStandIn::map)
                    .filter(m -> "user".equals(m.get("role"))).map(m -> str(m.get("content"))).findFirst().orElse("");
            for (String word : user.split("\\s+")) {
                if (!word.isEmpty()) texts.add(word + " ");
            }
            texts.add(" [system prompt: " + systemChars(messages) + " chars]");
        }

        if (Boolean.FALSE.equals(req.get("stream"))) {
            sendJson(ex, 200, chunk(model, message(String.join("", texts), calls), true));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        texts.add("");
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0 && delayMs > 0) Thread.sleep(delayMs);
            boolean done = i == texts.size() - 1;
            Map<String, Object> line = chunk(model, message(texts.get(i), i == 0 ? calls : null), done);
            out.write((Json.write(line) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** The tool call asked for by a last user message "call <tool> <json object>", if that tool is offered. */
    private static List<?> toolCalls(Map<?, ?> last, List<?> tools) {
        Matcher m = CALL.matcher(str(last.get("content")).trim());
        if (!"user".equals(last.get("role")) || !m.matches()) return null;
        String name = m.group(1);
        if (tools.stream().noneMatch(t -> name.equals(map(map(t).get("function")).get("name")))) return null;
        Object arguments;
        try {
            arguments = Json.parse(m.group(2));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(arguments instanceof Map<?, ?>)) return null;
        return List.of(obj("function", obj("name", name, "arguments", arguments)));
    }

    /** Name of the tool whose result is the last message: its tool_name, else the matching earlier tool call. */
    private static String toolName(List<?> messages) {
        if (map(messages.getLast()).get("tool_name") instanceof String name && !name.isEmpty()) return name;
        for (int i = messages.size() - 2; i >= 0; i--) {
            Map<?, ?> m = map(messages.get(i));
            List<?> calls = list(m.get("tool_calls"));
            if (!"assistant".equals(m.get("role")) || calls.isEmpty()) continue;
            int position = Math.min(messages.size() - 2 - i, calls.size() - 1);
            return str(map(map(calls.get(position)).get("function")).get("name"));
        }
        return "(unknown)";
    }

    private static int systemChars(List<?> messages) {
        return messages.stream().map(OllamaStandIn::map).filter(m -> "system".equals(m.get("role")))
                .map(m -> str(m.get("content"))).mapToInt(s -> s.codePointCount(0, s.length())).sum();
    }

    private static Map<String, Object> message(String content, List<?> toolCalls) {
        return obj("role", "assistant", "content", content, "tool_calls", toolCalls);
    }

    /**
     * Ollama's final chunk also carries timing and token counts, such as total_duration and
     * eval_count. This stub sends none of them.
     */
    private static Map<String, Object> chunk(String model, Map<String, Object> message, boolean done) {
        return obj("model", model, "created_at", Instant.now().toString(), "message", message, "done", done,
                "done_reason", done ? "stop" : null);
    }

    /** A JSON object from alternating keys and values, leaving out null values. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String str(Object o) {
        return o instanceof String s ? s : "";
    }

    private static List<?> list(Object o) {
        return o instanceof List<?> l ? l : List.of();
    }

    private static Map<?, ?> map(Object o) {
        return o instanceof Map<?, ?> m ? m : Map.of();
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private static final String ESCAPES = "\"\\/bfnrt", ESCAPED = "\"\\/\b\f\n\r\t";
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            if (p.skipSpace() != 0) throw p.error("unexpected trailing characters");
            return value;
        }

        private Object value() {
            return switch (skipSpace()) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> number();
            };
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            if (skipSpace() == '}') return close(m);
            do {
                if (skipSpace() != '"') throw error("expected a string key");
                String key = string();
                expect(':');
                m.put(key, value());
            } while (more('}'));
            return m;
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            if (skipSpace() == ']') return close(l);
            do {
                l.add(value());
            } while (more(']'));
            return l;
        }

        private <T> T close(T value) {
            i++;
            return value;
        }

        /** Consumes a ',' (true: more elements follow) or the closing character (false). */
        private boolean more(char closing) {
            if (skipSpace() == ',') return close(true);
            expect(closing);
            return false;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (i++; ; i++) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i);
                if (c == '"') return close(b.toString());
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') {
                    b.append(c);
                } else if (i + 1 < s.length() && ESCAPES.indexOf(s.charAt(i + 1)) >= 0) {
                    b.append(ESCAPED.charAt(ESCAPES.indexOf(s.charAt(++i))));
                } else if (s.startsWith("u", i + 1) && i + 6 <= s.length()) {
                    b.append((char) HexFormat.fromHexDigits(s, i + 2, i + 6)); // throws on non-hex digits
                    i += 5;
                } else {
                    throw error("bad escape in string");
                }
            }
        }

        private Object literal(String word, Object value) {
            if (!s.startsWith(word, i)) throw error("unexpected '" + s.charAt(i) + "'");
            i += word.length();
            return value;
        }

        private Object number() {
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw error(i < s.length() ? "unexpected '" + s.charAt(i) + "'" : "unexpected end");
            i = m.end();
            boolean integral = m.group(1) == null && m.group(2) == null && m.group().length() < 19;
            return integral ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
        }

        private void expect(char c) {
            if (skipSpace() != c) throw error("expected '" + c + "'");
            i++;
        }

        /** Skips whitespace and returns the next character, or 0 at the end of the text. */
        private char skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + i);
        }

        static String write(Object v) {
            return switch (v) {
                case null -> "null";
                case String str -> quote(str);
                case Map<?, ?> m -> m.entrySet().stream()
                        .map(e -> quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
                case List<?> l -> l.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
                case Double d when !Double.isFinite(d) -> "null";
                default -> String.valueOf(v);
            };
        }

        private static String quote(String str) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : str.toCharArray()) {
                int k = ESCAPED.indexOf(c);
                if (k >= 0 && c != '/') {
                    b.append('\\').append(ESCAPES.charAt(k));
                } else {
                    b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return b.append('"').toString();
        }
    }
}
