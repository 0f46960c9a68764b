/*
 * Checks that a session's capability can be claimed only once and verifies only for the exact
 * value and session. After remove, a new and different value can be claimed. A concurrency test
 * makes 32 threads claim one session at once and expects exactly one to win.
 */
package com.zalsavan.server.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class SessionCapabilityStoreTest {

    private final SessionCapabilityStore store = new SessionCapabilityStore();

    @Test
    void claimOnceVerifyExactlyAndRemoveAllowsAFreshClaim() {
        String cap = store.claim("s").orElseThrow();
        assertTrue(store.claim("s").isEmpty());
        assertTrue(store.verify("s", cap));
        // An extra suffix, a null value and the wrong session all fail to verify.
        assertFalse(store.verify("s", cap + "x") || store.verify("s", null) || store.verify("t", cap));

        store.remove("s");
        assertFalse(store.verify("s", cap));
        String fresh = store.claim("s").orElseThrow();
        assertNotEquals(cap, fresh);
        assertTrue(store.verify("s", fresh));
    }

    @Test
    void concurrentClaimsHaveExactlyOneWinner() throws Exception {
        // The latch holds every task until all are submitted, so the claims start together and
        // really contend.
        CountDownLatch go = new CountDownLatch(1);
        List<Future<Optional<String>>> claims = new ArrayList<>();
        // Closing the ExecutorService in try-with-resources waits for every task, so all futures
        // are done before their results are read.
        try (ExecutorService pool = Executors.newFixedThreadPool(32)) {
            for (int i = 0; i < 32; i++) {
                claims.add(pool.submit(() -> { go.await(); return store.claim("race"); }));
            }
            go.countDown();
        }
        List<String> won = new ArrayList<>();
        for (var claim : claims) claim.get().ifPresent(won::add);
        assertEquals(1, won.size());
        assertTrue(store.verify("race", won.getFirst()));
    }
}
