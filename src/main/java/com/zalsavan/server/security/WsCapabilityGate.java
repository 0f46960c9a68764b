/*
 * Guards the HTTP request that opens a WebSocket, taking the session id from the sessionId query
 * parameter. For a session SessionManager does not yet know, the caller that wins store.claim gets
 * the new capability back. It arrives both as a response header and as a context attribute
 * readable by later handlers on the same request. Otherwise the caller must present a capability
 * that store.verify accepts, or the request gets a 403 JSON body and no further handlers run.
 * Unlike SessionCapabilityGate.check, before returns nothing, so a refusal shows only in the
 * response status and the skipped handlers.
 */
package com.zalsavan.server.security;

import com.zalsavan.server.session.SessionManager;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP pre-handler that gates the WebSocket <em>upgrade</em> on session-capability authorization.
 *
 * <p>Javalin runs {@code before(path, ...)} filters on the HTTP GET that initiates the WebSocket
 * handshake, so the capability is checked before the socket upgrades.
 *
 * <p>Two cases:
 *
 * <dl>
 *   <li><b>Bootstrap claim</b> — the upgrade names a {@code sessionId} that does not yet exist. The
 *       capability is claimed atomically by the first caller. On success it is echoed as the
 *       {@code X-Session-Capability} response header and stashed on the context under
 *       {@link #CLAIMED_CAPABILITY}.
 *   <li><b>Steady state</b> — otherwise the upgrade verifies the presented capability (query param
 *       {@code capability} or {@code X-Session-Capability} header) against the stored one; anything
 *       else 403s before the socket upgrades.
 * </dl>
 */
public final class WsCapabilityGate {

  /** Query parameter selecting which session an event stream subscribes to. */
  public static final String SESSION_PARAM = "sessionId";

  /** Context attribute carrying a capability claimed during {@link #before}. */
  public static final String CLAIMED_CAPABILITY = "zalsavan.claimedCapability";

  private static final Logger logger = LoggerFactory.getLogger(WsCapabilityGate.class);

  private final SessionManager sessionManager;
  private final SessionCapabilityStore store;

  public WsCapabilityGate(SessionManager sessionManager, SessionCapabilityStore store) {
    this.sessionManager = sessionManager;
    this.store = store;
  }

  /**
   * Authorizes one WebSocket upgrade. Never throws on mismatch — sends a 403 and skips the rest of
   * the handler chain so the upgrade is refused.
   */
  public void before(Context ctx) {
    String sessionId = ctx.queryParam(SESSION_PARAM);
    // A missing or blank sessionId passes through untouched; this gate adds no check and leaves
    // the request to later handlers.
    if (sessionId == null || sessionId.isBlank()) {
      // No session named — nothing to authorize here.
      return;
    }

    if (!sessionManager.exists(sessionId)) {
      // Bootstrap claim — first caller mints the capability for a not-yet-existing session.
      Optional<String> claimed = store.claim(sessionId);
      // An empty claim falls through to verification, so a second client racing for the same new
      // id must already hold its capability.
      if (claimed.isPresent()) {
        // Echo the minted capability to the caller and keep it on the context.
        ctx.header("X-Session-Capability", claimed.get());
        // Later handlers for this request can read the minted value under CLAIMED_CAPABILITY.
        ctx.attribute(CLAIMED_CAPABILITY, claimed.get());
        return;
      }
    }

    // Steady state — verify the presented capability against the session's.
    String presented = ctx.queryParam("capability");
    // The query parameter takes precedence, and the header is read only when the parameter is
    // absent or blank. For example, "?capability=" with a valid header is checked against the
    // header.
    if (presented == null || presented.isBlank()) {
      presented = ctx.header("X-Session-Capability");
    }
    // A blank header value still reaches store.verify; only a null one is rejected here without
    // calling it.
    if (presented == null || !store.verify(sessionId, presented)) {
      // The log records the session id but never the presented capability.
      logger.warn("WS upgrade rejected — capability mismatch for session {}", sessionId);
      ctx
          .status(HttpStatus.FORBIDDEN)
          .json(Map.of("error", "Session capability required or mismatched", "code", "FORBIDDEN_SESSION"));
      ctx.skipRemainingHandlers();
    }
  }
}
