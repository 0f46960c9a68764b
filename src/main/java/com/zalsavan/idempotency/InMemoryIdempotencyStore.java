package com.zalsavan.idempotency;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Duration;
import java.util.Optional;

/** An {@link IdempotencyStore} in memory; each entry expires after the ttl it was put with. */
public final class InMemoryIdempotencyStore implements IdempotencyStore {

    private record Stored(IdempotencyEntry entry, Duration ttl) {}

    private final Cache<String, Stored> entries = Caffeine.newBuilder()
            .expireAfter(Expiry.creating((String key, Stored stored) -> stored.ttl()))
            .build();

    @Override
    public Optional<IdempotencyEntry> get(String key) {
        return Optional.ofNullable(entries.getIfPresent(key)).map(Stored::entry);
    }

    @Override
    public void put(String key, IdempotencyEntry entry, Duration ttl) {
        entries.put(key, new Stored(entry, ttl));
    }
}
