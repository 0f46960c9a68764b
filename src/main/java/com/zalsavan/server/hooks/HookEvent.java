package com.zalsavan.server.hooks;

/**
 * Agent lifecycle events a declarative hook can fire on, with their YAML names.
 */
public enum HookEvent {
    PRE_TOOL_USE("preToolUse"),
    POST_TOOL_USE("postToolUse"),
    ON_START("onStart"),
    ON_ERROR("onError");

    private final String yamlName;

    HookEvent(String yamlName) {
        this.yamlName = yamlName;
    }

    /**
     * Resolves a YAML event name such as {@code preToolUse}.
     *
     * @throws IllegalArgumentException if value is null, blank, or unknown
     */
    public static HookEvent fromYaml(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Hook event must not be blank");
        }
        for (HookEvent event : values()) {
            if (event.yamlName.equals(value)) {
                return event;
            }
        }
        throw new IllegalArgumentException("Unknown hook event: " + value);
    }
}
