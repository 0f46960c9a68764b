package com.zalsavan.llm;

import java.util.Optional;

/** One piece of a streamed chat answer: text, a tool call, the end of the answer, or an error. */
public final class ChatChunk {

    /** Kind of chunk. */
    public enum Type {
        /** A piece of answer text, in {@link #getContent()}. */
        CONTENT,
        /** A tool call the model made, in {@link #getToolCall()}. */
        TOOL_CALL,
        /** The answer is complete. */
        DONE,
        /** The request failed; {@link #getContent()} says why. */
        ERROR
    }

    private final Type type;
    private final String content;
    private final ToolCall toolCall;

    private ChatChunk(Type type, String content, ToolCall toolCall) {
        this.type = type;
        this.content = content;
        this.toolCall = toolCall;
    }

    public static ChatChunk content(String text) {
        return new ChatChunk(Type.CONTENT, text, null);
    }

    public static ChatChunk toolCall(ToolCall call) {
        return new ChatChunk(Type.TOOL_CALL, null, call);
    }

    public static ChatChunk done() {
        return new ChatChunk(Type.DONE, null, null);
    }

    public static ChatChunk error(String message) {
        return new ChatChunk(Type.ERROR, message, null);
    }

    public Type getType() {
        return type;
    }

    /** The text of a CONTENT chunk or the message of an ERROR chunk; null otherwise. */
    public String getContent() {
        return content;
    }

    public Optional<ToolCall> getToolCall() {
        return Optional.ofNullable(toolCall);
    }
}
