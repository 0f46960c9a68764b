package com.zalsavan.server.security;

/**
 * Authentication configuration for the HTTP/WS surface.
 *
 * <p>A single opt-in <em>bearer token</em> auth model. When
 * {@link #withToken(String)} is used, every protected REST/WS request
 * must carry an {@code Authorization: Bearer <token>} header matching
 * the configured token. When {@link #disabled()} is used, no auth
 * check runs at all — the bind host is still loopback by default
 * ({@link BindPolicy}), so a locally-bound daemon is not remotely
 * reachable.
 *
 * <p>Operators wire the token via the {@code ZALSAVAN_TOKEN} environment
 * variable.
 */
public record AuthConfig(String bearerToken) {

    /** Default env-var name we read the token from. */
    public static final String TOKEN_ENV = "ZALSAVAN_TOKEN";

    /** Create a config with no auth requirement. */
    public static AuthConfig disabled() {
        // A null token makes isEnabled false, so AuthFilter lets every request through.
        return new AuthConfig(null);
    }

    /** Create a config that requires {@code Authorization: Bearer <token>}. */
    public static AuthConfig withToken(String token) {
        // Blank is refused because isEnabled treats a blank token as disabled. Accepting it here
        // would silently turn auth off.
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("token must be non-blank");
        }
        return new AuthConfig(token);
    }

    /** True iff this config will reject requests without a matching bearer token. */
    public boolean isEnabled() {
        // Blank is checked as well as null because the record constructor can still be called
        // directly with any string.
        return bearerToken != null && !bearerToken.isBlank();
    }
}
