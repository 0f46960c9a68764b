package com.zalsavan.server.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-session capabilities: unguessable secrets that prove a caller may act on a session.
 *
 * <p>The first caller to {@link #claim} a session id receives its capability; every later
 * request for that session must present it, checked by {@link #verify} in constant time.
 */
public final class SessionCapabilityStore {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ConcurrentHashMap<String, String> capabilities = new ConcurrentHashMap<>();

    /**
     * Mints a capability for {@code sessionId} if none exists yet. Atomic: of callers racing for
     * the same id, exactly one receives the capability and the others get empty.
     */
    public Optional<String> claim(String sessionId) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String capability = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        return capabilities.putIfAbsent(sessionId, capability) == null
                ? Optional.of(capability) : Optional.empty();
    }

    /** True when {@code presented} is the session's capability. */
    public boolean verify(String sessionId, String presented) {
        String expected = capabilities.get(sessionId);
        return expected != null && presented != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), presented.getBytes(StandardCharsets.UTF_8));
    }

    /** Forgets the session's capability, so the id may be claimed afresh. */
    public void remove(String sessionId) {
        capabilities.remove(sessionId);
    }
}
