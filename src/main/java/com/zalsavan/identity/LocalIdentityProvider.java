package com.zalsavan.identity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Issues principals inside this process: a random id and the SHA-256 fingerprint of the
 * descriptor, so two agents described alike share a fingerprint but never an id.
 */
public final class LocalIdentityProvider implements AgentPrincipalProvider {

    static final String ISSUER = "local";

    @Override
    public AgentPrincipal issue(AgentDescriptor descriptor) {
        String described = String.join("\n", String.valueOf(descriptor.agentClass()),
                String.valueOf(descriptor.systemPrompt()), String.join(",", descriptor.toolNames()),
                String.valueOf(descriptor.model()));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(described.getBytes(StandardCharsets.UTF_8));
            return new AgentPrincipal(ISSUER + ":" + UUID.randomUUID(), ISSUER,
                    HexFormat.of().formatHex(digest), Instant.now());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }
}
