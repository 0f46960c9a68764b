package com.zalsavan.server.hooks;

import java.util.Map;

/**
 * Executes a hook action with context variables.
 *
 * <p>Implementations handle different action types (COMMAND, LOG)
 * and substitute template variables like ${tool} before execution.</p>
 */
@FunctionalInterface
public interface HookExecutor {

    /**
     * Execute the given hook action.
     *
     * @param action  the hook action to execute
     * @param context template variables for substitution ($tool, $agent, $event, etc.)
     */
    void execute(HookAction action, Map<String, String> context);
}
