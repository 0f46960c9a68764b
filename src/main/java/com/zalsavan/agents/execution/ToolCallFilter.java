package com.zalsavan.agents.execution;

import java.util.Map;

/** Decides, before a tool runs, whether the call may go ahead. */
@FunctionalInterface
public interface ToolCallFilter {

    /** True to run the call; false refuses it and the model is told so. */
    boolean isAllowed(String toolName, Map<String, Object> arguments);
}
