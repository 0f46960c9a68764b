package com.zalsavan.server.security;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-origin allowlist for WebSocket upgrades.
 *
 * <p>We maintain an explicit allowlist of acceptable origins, and any
 * upgrade whose {@code Origin} is outside the list is rejected.
 *
 * <p>Presets:
 *
 * <ul>
 *   <li><b>{@link #loopback()}</b> — accepts any loopback origin
 *       ({@code localhost}, {@code 127.0.0.1}, {@code [::1]}) on any
 *       port. An absent {@code Origin} header is accepted.</li>
 *   <li><b>{@link #with(String...)}</b> — extend the loopback default
 *       with explicit additional origins. Loopback origins are still
 *       accepted.</li>
 *   <li><b>{@link #strict(String...)}</b> — only the listed origins
 *       accepted. No loopback origins implied.</li>
 *   <li><b>{@link #fromEnv()}</b> — read {@code ZALSAVAN_ALLOWED_ORIGINS}
 *       from the environment (comma-separated). Empty / unset → loopback.</li>
 * </ul>
 */
public final class OriginPolicy {

    private static final Logger logger = LoggerFactory.getLogger(OriginPolicy.class);

    /** Environment variable consumed by {@link #fromEnv()}. */
    public static final String ENV = "ZALSAVAN_ALLOWED_ORIGINS";

    /** Standard loopback hosts allowed when loopback origins are accepted. */
    private static final Set<String> LOOPBACK_HOSTS = Set.of(
            "localhost",
            "127.0.0.1",
            "[::1]",
            "::1"
    );

    private final List<String> explicitOrigins;
    private final boolean allowLoopback;

    private OriginPolicy(List<String> explicitOrigins, boolean allowLoopback) {
        // fromEnv passes a fresh list that nothing else holds. with() and strict() pass List.of,
        // which refuses null entries.
        this.explicitOrigins = Collections.unmodifiableList(explicitOrigins);
        this.allowLoopback = allowLoopback;
    }

    /**
     * Returns the default policy — loopback-only origin acceptance, no
     * explicit entries.
     */
    public static OriginPolicy loopback() {
        return new OriginPolicy(List.of(), true);
    }

    /** Returns the default policy extended with the supplied explicit origins. */
    public static OriginPolicy with(String... origins) {
        return new OriginPolicy(List.of(origins), true);
    }

    /** Returns a strict policy that accepts ONLY the supplied explicit origins. */
    public static OriginPolicy strict(String... origins) {
        return new OriginPolicy(List.of(origins), false);
    }

    /**
     * Reads {@link #ENV} from the environment. Comma-separated; whitespace
     * trimmed. When unset or blank, returns {@link #loopback()}.
     */
    public static OriginPolicy fromEnv() {
        String raw = System.getenv(ENV);
        if (raw == null || raw.isBlank()) {
            return loopback();
        }
        // Empty segments from ",," or a trailing comma are dropped. Entries keep their case and
        // are lowercased only when compared.
        String[] parts = raw.split(",");
        List<String> entries = new ArrayList<>();
        for (String p : parts) {
            String t = p.trim();
            if (!t.isEmpty()) {
                entries.add(t);
            }
        }
        // Origins from the environment always keep loopback acceptance; strict mode is reachable
        // only through strict().
        return new OriginPolicy(entries, true);
    }

    /** Returns the explicit (non-loopback) allowlist entries on this policy. */
    public List<String> explicitOrigins() {
        return explicitOrigins;
    }

    /** {@code true} when arbitrary loopback origins are accepted. */
    public boolean allowLoopback() {
        return allowLoopback;
    }

    /**
     * Returns {@code true} when the supplied {@code origin} (the raw value
     * of the {@code Origin} header, or {@code null}) is accepted by this
     * policy.
     *
     * <p>Behaviour:
     *
     * <ul>
     *   <li>{@code null} or blank → <b>allowed</b> so CLI / MCP clients keep
     *       working without a header. The literal {@code "null"} that a browser
     *       sends from a sandboxed or opaque context is an origin like any other.</li>
     *   <li>Exact case-insensitive match against {@link #explicitOrigins()} → allowed.</li>
     *   <li>If {@link #allowLoopback()} is true and the origin starts
     *       (case-insensitively) with {@code http://} or {@code https://}
     *       followed by one of {@link #LOOPBACK_HOSTS} → allowed.</li>
     *   <li>Anything else → rejected.</li>
     * </ul>
     */
    public boolean isAllowed(String origin) {
        // A missing or blank Origin passes before any list check, so even a strict() policy
        // accepts it.
        if (origin == null || origin.isBlank()) {
            return true;
        }
        // Explicit entries are lowercased but not trimmed, so a stored entry with surrounding
        // spaces never matches.
        String lc = origin.toLowerCase(Locale.ROOT).trim();
        for (String e : explicitOrigins) {
            if (lc.equals(e.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        if (!allowLoopback) {
            return false;
        }
        // Loopback host fast-path
        for (String host : LOOPBACK_HOSTS) {
            // Accept http://localhost[:port] / https://...
            if (lc.startsWith("http://" + host) || lc.startsWith("https://" + host)) {
                // Make sure the host is bounded by ':' / '/' / EOL — otherwise
                // http://localhost.evil.com would match.
                String tail = lc.substring(("http://" + host).length() + (lc.startsWith("https") ? 1 : 0));
                if (tail.isEmpty() || tail.startsWith(":") || tail.startsWith("/")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Javalin {@code before} hook for WebSocket upgrades. When the
     * {@code Origin} header is not accepted by {@link #isAllowed(String)},
     * this hook responds with {@code 403 Forbidden} and skips remaining
     * handlers. Otherwise it is a no-op — the WS upgrader proceeds.
     */
    public void before(Context ctx) {
        String origin = ctx.header("Origin");
        if (!isAllowed(origin)) {
            logger.warn("WS upgrade rejected — Origin '{}' not on allowlist {}",
                    origin, explicitOrigins);
            ctx.status(HttpStatus.FORBIDDEN)
               .json(Map.of(
                       "error", "Origin '" + origin + "' is not allowed",
                       "code", "FORBIDDEN_ORIGIN"
               ));
            ctx.skipRemainingHandlers();
        }
    }
}
