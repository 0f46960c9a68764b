package com.zalsavan.server.security;

import java.util.Set;

/**
 * Bind-host policy for the HTTP/WS surface.
 *
 * <p>The daemon is reachable only on loopback by default;
 * reachable-from-anywhere is an explicit operator decision, not a
 * default.
 *
 * <p>{@link #isLoopback} returns {@code true} when the configured
 * host is one of the conventional loopback addresses; a non-loopback
 * bind must be opted in with {@code --allow-public}.
 */
public record BindPolicy(String host, boolean allowPublic) {

    /** Default host for {@code serve} — loopback only. */
    public static final String DEFAULT_HOST = "127.0.0.1";

    /** Conventional loopback host strings the daemon accepts as "safe". */
    private static final Set<String> LOOPBACK_HOSTS = Set.of(
            "127.0.0.1",
            "::1",
            "0:0:0:0:0:0:0:1",
            "localhost"
    );

    /**
     * Create a policy with explicit host and public opt-in flag.
     *
     * @param host        bind host (e.g. {@code 127.0.0.1} or {@code 0.0.0.0})
     * @param allowPublic {@code true} to permit a non-loopback bind
     */
    public BindPolicy {
        // Null or blank is refused at construction, so isLoopback and validate always see a
        // non-blank host.
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("host must be non-blank");
        }
    }

    /**
     * Loopback-default policy: bind {@link #DEFAULT_HOST}, public opt-in off.
     */
    public static BindPolicy loopback() {
        return new BindPolicy(DEFAULT_HOST, false);
    }

    /**
     * @return {@code true} iff the configured host is a loopback
     *         address (no remote exposure possible).
     */
    public boolean isLoopback() {
        return LOOPBACK_HOSTS.contains(host);
    }

    /**
     * Validate the policy. Throws {@link IllegalStateException} when
     * the host is non-loopback AND {@link #allowPublic} is {@code false}.
     *
     * @throws IllegalStateException if {@code host} is public and
     *         {@code allowPublic} is {@code false}
     */
    public void validate() {
        // allowPublic matters only for non-loopback hosts. A loopback host passes whatever the
        // flag is.
        if (!isLoopback() && !allowPublic) {
            throw new IllegalStateException(
                    "Refusing to bind to non-loopback host '" + host
                    + "' without --allow-public. Set --allow-public (or ZALSAVAN_ALLOW_PUBLIC=true) "
                    + "to opt in. See the server-hardening documentation."
            );
        }
    }
}
