package com.zalsavan.accountability;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

/**
 * The tools an agent may call and until when.
 *
 * @param allowedTools tool names allowed, or null for every tool
 * @param expiresAt    after this instant no tool is allowed
 */
public record AuthorityScope(Set<String> allowedTools, Instant expiresAt) {

    /** Every tool, for {@code lifetime} from now. */
    public static AuthorityScope unrestricted(Duration lifetime) {
        return new AuthorityScope(null, Instant.now().plus(lifetime));
    }

    /** Whether the tool may be called now. */
    public boolean permits(String toolName) {
        return Instant.now().isBefore(expiresAt)
                && (allowedTools == null || allowedTools.contains(toolName));
    }
}
