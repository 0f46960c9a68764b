package com.zalsavan.server.security;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pluggable bearer-token authentication filter mounted as a Javalin
 * {@code before} handler.
 *
 * <p>Behaviour summary:
 *
 * <ul>
 *   <li>{@link AuthConfig#disabled()} — pass-through, no check runs.</li>
 *   <li>{@link AuthConfig#withToken(String)} — every request must
 *       present {@code Authorization: Bearer <token>}; mismatch or
 *       absence → 401 {@code {error, code: UNAUTHENTICATED}}.</li>
 *   <li>Health endpoints ({@code /health}, {@code /health/live},
 *       {@code /healthz}, {@code /health/ready}, {@code /readyz}) bypass auth even when enabled —
 *       operators need a path for liveness/readiness probes without
 *       baking the bearer token into their HEALTHCHECK.</li>
 * </ul>
 */
public final class AuthFilter {

    private static final Logger logger = LoggerFactory.getLogger(AuthFilter.class);

    /** Health-check paths that bypass authentication. */
    private static final Set<String> PUBLIC_PATHS = Set.of(
            "/health",
            "/health/live",
            "/healthz",
            "/health/ready",
            "/readyz"
    );

    private final AuthConfig config;

    /**
     * Create a filter for the given config.
     */
    public AuthFilter(AuthConfig config) {
        this.config = config;
    }

    /** Return the underlying config (for diagnostics / banner). */
    public AuthConfig config() {
        return config;
    }

    /**
     * Javalin {@code before} hook. When auth is disabled this method
     * does nothing. When enabled it inspects the {@code Authorization}
     * header; on mismatch it sets 401 and skips remaining handlers.
     */
    public void before(Context ctx) {
        if (!config.isEnabled()) {
            // Pass-through: no auth configured.
            return;
        }
        // Exact string match on the path: "/health/" or "/health/x" still needs the token.
        if (PUBLIC_PATHS.contains(ctx.path())) {
            return;
        }
        String header = ctx.header("Authorization");
        // On rejection the 401 body is written and later handlers are skipped. A passing request
        // continues with ctx unchanged.
        if (!isAuthorized(header)) {
            logger.warn("Auth rejected: path={} method={} remoteIp={}",
                    ctx.path(), ctx.method(), ctx.ip());
            ctx.status(HttpStatus.UNAUTHORIZED)
               .json(Map.of(
                       "error", "Authentication required",
                       "code", "UNAUTHENTICATED"
               ));
            ctx.skipRemainingHandlers();
        }
    }

    /**
     * Return {@code true} iff the {@code Authorization} header carries
     * a {@code Bearer <token>} matching the configured token, or auth
     * is disabled.
     */
    boolean isAuthorized(String authorizationHeader) {
        if (!config.isEnabled()) {
            return true;
        }
        if (authorizationHeader == null || authorizationHeader.isBlank()) {
            return false;
        }
        // The scheme prefix is case-sensitive and needs one literal space, so "bearer abc" and
        // "Bearer\tabc" are refused.
        if (!authorizationHeader.startsWith("Bearer ")) {
            return false;
        }
        // Surrounding whitespace after the prefix is trimmed, so "Bearer  abc " compares as "abc".
        String presented = authorizationHeader.substring("Bearer ".length()).trim();
        return constantTimeEquals(presented, config.bearerToken());
    }

    /**
     * Constant-time string compare. We avoid {@code String.equals} so
     * timing-side-channel inference (length-of-match) is harder.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.length() != b.length()) {
            return false;
        }
        int result = 0;
        // Every char pair is XORed into result, so the loop runs to the end even after the first
        // difference. result stays 0 only if all chars match.
        for (int i = 0; i < a.length(); i++) {
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }
}
