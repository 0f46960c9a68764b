/*
 * Decides whether an HTTP request may act on a named session. It asks SessionManager whether the
 * session exists and SessionCapabilityStore to mint or check capabilities. check runs once per
 * request with the session id the caller extracted from the path or body. It returns true to let
 * the handler proceed; otherwise it writes a 403 JSON body and stops the handler chain. After the
 * bootstrap claim, every request must send the capability back in the X-Session-Capability header.
 */
package com.zalsavan.server.security;

import com.zalsavan.server.session.SessionManager;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.Map;
import java.util.Optional;

/**
 * Authorizes HTTP requests that address a session.
 *
 * <p>A request is authorized only when it presents an {@code X-Session-Capability} header that
 * verifies against the session's stored capability. A request with a missing or wrong capability is
 * rejected with 403 before the handler body runs.
 *
 * <p>The sole exemption is the bootstrap case: the first request naming a {@code sessionId} that
 * does not yet exist claims a fresh capability for it, which is returned as the
 * {@code X-Session-Capability} response header for the caller to present on later requests.
 */
public final class SessionCapabilityGate {

  private final SessionManager sessionManager;
  private final SessionCapabilityStore store;

  public SessionCapabilityGate(SessionManager sessionManager, SessionCapabilityStore store) {
    this.sessionManager = sessionManager;
    this.store = store;
  }

  /** The capability store this gate verifies against. */
  public SessionCapabilityStore store() {
    return store;
  }

  /**
   * Authorizes a session-id-addressed request.
   *
   * <p>Bootstrap (session does not yet exist): atomically claims a fresh capability for
   * {@code sessionId}, echoes it onto the response as the {@code X-Session-Capability} header for
   * the caller to store, and authorizes the request. If the session already exists or the
   * capability was already claimed, a header is required.
   *
   * <p>Subsequent requests: verifies the presented {@code X-Session-Capability} header.
   *
   * <p>Authorized requests pass through; unauthorized calls 403 and skip remaining handlers.
   *
   * @param ctx the Javalin context
   * @param sessionId the session named in the path or JSON body
   * @return true when the request is authorized
   */
  public boolean check(Context ctx, String sessionId) {
    // Bootstrap carve-out — only when the session does not yet exist.
    if (!sessionManager.exists(sessionId)) {
      // If claim yields nothing, the request falls through to header verification instead of being
      // refused outright.
      Optional<String> claimed = store.claim(sessionId);
      if (claimed.isPresent()) {
        // The two-argument form sets a response header, while the one-argument call below reads
        // the request header.
        ctx.header("X-Session-Capability", claimed.get());
        return true;
      }
    }

    // Not bootstrap — a header must be presented and verify.
    String presented = ctx.header("X-Session-Capability");
    // A missing header is refused without calling verify.
    if (presented != null && store.verify(sessionId, presented)) {
      return true;
    }

    ctx
        .status(HttpStatus.FORBIDDEN)
        .json(Map.of("error", "Session capability required or mismatched", "code", "FORBIDDEN_SESSION"));
    // Stops later Javalin handlers so the route body never runs for a refused request; the false
    // return lets the caller stop as well.
    ctx.skipRemainingHandlers();
    return false;
  }
}
