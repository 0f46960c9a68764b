package com.zalsavan.server.hooks;

import java.util.regex.Pattern;

/**
 * Selects the tools a hook fires for: a regular expression that must match the whole tool name,
 * so {@code shell} matches only "shell" and {@code file_.*|git} matches the file tools and git.
 */
public final class HookMatcher {

    private final Pattern pattern;

    /**
     * @throws java.util.regex.PatternSyntaxException if the pattern is not a valid expression
     */
    public HookMatcher(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public boolean matches(String toolName) {
        return toolName != null && pattern.matcher(toolName).matches();
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
