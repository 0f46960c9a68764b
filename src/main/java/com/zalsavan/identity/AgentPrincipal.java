package com.zalsavan.identity;

import java.time.Instant;

/**
 * An agent's identity as issued by an {@link AgentPrincipalProvider}.
 *
 * @param id          unique principal id
 * @param issuer      who issued it
 * @param fingerprint digest of the {@link AgentDescriptor} it was issued for
 * @param issuedAt    when it was issued
 */
public record AgentPrincipal(String id, String issuer, String fingerprint, Instant issuedAt) {}
