package com.zalsavan.agents.execution;

import java.util.Map;

/** Told when an allowed tool call starts and when it completes. */
public interface ToolCallListener {

    void onToolCallStart(String toolName, Map<String, Object> arguments);

    /**
     * @param result    the tool's result, or its error message when it failed
     * @param success   whether the tool ran without error
     * @param latencyMs how long it ran
     */
    void onToolCallComplete(String toolName, Object result, boolean success, long latencyMs);
}
