package com.zalsavan.server.hooks;

import java.util.Locale;

/**
 * Type of action to execute when a hook fires.
 *
 * <ul>
 *   <li>{@link #COMMAND} — execute a shell command via ProcessBuilder</li>
 *   <li>{@link #LOG}    — log a message via SLF4J with variable substitution</li>
 * </ul>
 */
public enum HookActionType {
    COMMAND,
    LOG;

    /**
     * Resolves a YAML hook action type string to the enum constant.
     *
     * @param value YAML string (case-insensitive)
     * @return the matching HookActionType
     * @throws IllegalArgumentException if value is null, blank, or unknown
     */
    public static HookActionType fromYaml(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Hook action type must not be blank");
        }
        // Locale.ROOT makes "command" map to COMMAND under any default locale. An unknown name
        // throws IllegalArgumentException from valueOf.
        return HookActionType.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
