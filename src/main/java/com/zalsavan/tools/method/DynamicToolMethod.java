package com.zalsavan.tools.method;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * A tool defined at run time rather than by an annotated method: a name, a description, a JSON
 * schema for its arguments and the function that runs it.
 *
 * @param name        the tool name the model calls
 * @param description what the tool does, for the model
 * @param inputSchema JSON schema of the arguments object
 * @param handler     runs the tool on its arguments; an exception is the tool's failure
 */
public record DynamicToolMethod(
        String name,
        String description,
        Map<String, Object> inputSchema,
        Function<Map<String, Object>, Object> handler
) {
    public DynamicToolMethod {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(handler, "handler");
        description = description == null ? "" : description;
        inputSchema = inputSchema == null ? Map.of("type", "object") : inputSchema;
    }

    /** Runs the tool. */
    public Object invoke(Map<String, Object> arguments) {
        return handler.apply(arguments);
    }
}
