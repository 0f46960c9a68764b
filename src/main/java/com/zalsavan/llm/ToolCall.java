package com.zalsavan.llm;

import java.util.Map;
import java.util.Objects;

/** A tool call the model asked for: the tool's name and its arguments. */
public final class ToolCall {

    private final String name;
    private final Map<String, Object> arguments;

    public ToolCall(String name, Map<String, Object> arguments) {
        this.name = Objects.requireNonNull(name, "name");
        this.arguments = arguments == null ? Map.of() : arguments;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }
}
