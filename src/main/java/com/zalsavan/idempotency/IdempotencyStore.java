package com.zalsavan.idempotency;

import java.time.Duration;
import java.util.Optional;

/** Keeps request outcomes by idempotency key for a limited time. */
public interface IdempotencyStore {

    /** The entry stored under {@code key}, unless absent or expired. */
    Optional<IdempotencyEntry> get(String key);

    /** Stores the entry under {@code key} for {@code ttl}. */
    void put(String key, IdempotencyEntry entry, Duration ttl);
}
