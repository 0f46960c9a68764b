package com.zalsavan.idempotency;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class InMemoryIdempotencyStoreTest {

    @Test
    void entryLivesUntilItsOwnTtl() throws Exception {
        InMemoryIdempotencyStore store = new InMemoryIdempotencyStore();
        store.put("short", IdempotencyEntry.forSuccess("r1", "short"), Duration.ofMillis(50));
        store.put("long", IdempotencyEntry.forSuccess("r2", "long"), Duration.ofMinutes(5));

        assertEquals("r1", store.get("short").orElseThrow().result().orElseThrow());
        assertTrue(store.get("unknown").isEmpty());

        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (store.get("short").isPresent()) {
            assertTrue(System.nanoTime() < deadline, "entry outlived its ttl");
            Thread.sleep(10);
        }
        assertEquals("r2", store.get("long").orElseThrow().result().orElseThrow());
    }
}
