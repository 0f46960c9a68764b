package com.zalsavan.server.hooks;

/**
 * Declarative hook configuration — a lifecycle event, optional matcher
 * filter, and an action to execute when the event fires.
 *
 * <p>Parsed from YAML by {@link DeclarativeHookRegistry}.</p>
 */
public record HookConfig(
    HookEvent event,
    HookMatcher matcher,
    HookAction action
) {
    /**
     * The matcher may be null, in which case the hook is not filtered by tool name.
     */
    public HookConfig {
        if (event == null) {
            throw new IllegalArgumentException("Hook event must not be null");
        }
        if (action == null) {
            throw new IllegalArgumentException("Hook action must not be null");
        }
    }
}
