/*
 * Makes POST, PUT and PATCH requests that carry an Idempotency-Key header replay their first 2xx
 * response instead of running the handler again. The before hook hashes caller scope, method, path
 * and key into a store key and the body into a request hash. It then replays a stored response,
 * rejects a key reused with a different body, waits on a concurrent request holding the same key,
 * or claims the key and leaves both hashes as request attributes. The after hook reads those
 * attributes, persists a 2xx response for the TTL, hands the response to waiters and releases the
 * claim, so it must run for every request that before let through.
 */
package com.zalsavan.server.security;

import com.zalsavan.idempotency.IdempotencyEntry;
import com.zalsavan.idempotency.IdempotencyStore;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.HttpStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Idempotency-key middleware for mutating REST routes.
 */
public final class IdempotencyFilter {

    public static final String HEADER = "Idempotency-Key";
    public static final Duration DEFAULT_TTL = Duration.ofHours(24);
    /**
     * Length is counted in chars, and an over-long key is rejected with 400 before any hashing or
     * store access.
     */
    public static final int MAX_KEY_LENGTH = 256;

    /**
     * Sent as the JSON code field: the invalid code goes with 400, while the reused and in-flight
     * codes go with 409.
     */
    static final String CODE_INVALID = "IDEMPOTENCY_KEY_INVALID";
    static final String CODE_REUSED = "IDEMPOTENCY_KEY_REUSED";
    static final String CODE_IN_FLIGHT = "IDEMPOTENCY_KEY_IN_FLIGHT";

    private static final Logger logger = LoggerFactory.getLogger(IdempotencyFilter.class);
    /**
     * Any other method, such as GET or DELETE, passes through with no key handling.
     */
    private static final Set<HandlerType> MUTATING = Set.of(
            HandlerType.POST, HandlerType.PUT, HandlerType.PATCH);
    /**
     * These attributes carry state from before to after; a request without the store-key attribute
     * is ignored by after.
     */
    private static final String ATTR_STORE_KEY = "zalsavan.idempotency.storeKey";
    private static final String ATTR_REQUEST_HASH = "zalsavan.idempotency.requestHash";
    /**
     * Used in place of an absent or blank Authorization header, so all such callers share one key
     * space, while each distinct header value gets its own.
     */
    private static final String LOOPBACK_SCOPE = "loopback";
    private static final Duration DEFAULT_IN_FLIGHT_WAIT = Duration.ofSeconds(30);

    private final IdempotencyStore store;
    private final Duration ttl;
    private final Duration inFlightWait;
    /**
     * One claim per store key while a handler runs; putIfAbsent picks which concurrent request
     * runs the handler, and removal is by value so an older request never drops a newer claim.
     */
    private final ConcurrentHashMap<String, InFlight> inFlight = new ConcurrentHashMap<>();

    public IdempotencyFilter(IdempotencyStore store) {
        this(store, DEFAULT_TTL, DEFAULT_IN_FLIGHT_WAIT);
    }

    public IdempotencyFilter(IdempotencyStore store, Duration ttl, Duration inFlightWait) {
        this.store = Objects.requireNonNull(store, "store");
        this.ttl = requirePositive(ttl, "ttl");
        this.inFlightWait = requirePositive(inFlightWait, "inFlightWait");
    }

    public void before(Context ctx) {
        if (!MUTATING.contains(ctx.method())) {
            return;
        }
        String rawKey = ctx.header(HEADER);
        // Without the header the request is handled normally and nothing is cached.
        if (rawKey == null) {
            return;
        }
        if (rawKey.isBlank() || rawKey.length() > MAX_KEY_LENGTH) {
            reject(ctx, HttpStatus.BAD_REQUEST, CODE_INVALID,
                    rawKey.isBlank() ? "Idempotency-Key must be non-blank" : "Idempotency-Key exceeds 256 characters");
            return;
        }

        // For example, POST /jobs with key abc and no Authorization hashes
        // "loopback\nPOST\n/jobs\nabc", so the same key on another path or method never collides.
        String storeKey = storeKey(ctx, rawKey);
        // The whole body is hashed, so any byte difference counts as a different request.
        String requestHash = sha256(ctx.body());
        Optional<Replay> cached = loadReplay(storeKey);
        if (cached.isPresent()) {
            Replay replay = cached.get();
            if (!requestHash.equals(replay.requestHash())) {
                reject(ctx, HttpStatus.CONFLICT, CODE_REUSED,
                        "Idempotency-Key reused with a different request body");
                return;
            }
            writeReplay(ctx, replay);
            return;
        }

        InFlight claimed = new InFlight(requestHash, new CompletableFuture<>());
        InFlight existing = inFlight.putIfAbsent(storeKey, claimed);
        if (existing != null) {
            if (!requestHash.equals(existing.requestHash())) {
                reject(ctx, HttpStatus.CONFLICT, CODE_REUSED,
                        "Idempotency-Key reused with a different request body");
                return;
            }
            // Same body: the response the claim holder produces is copied to this request, or 409
            // is returned after the wait.
            awaitInFlight(ctx, existing);
            return;
        }
        // An earlier owner may have stored its reply and released its claim after the lookup
        // above missed, so the store is read again under this claim before the handler runs.
        Optional<Replay> stored = loadReplay(storeKey);
        if (stored.isPresent()) {
            // The claim is dropped first, and the recursive call then takes the cached branch
            // above, replaying or rejecting exactly as a fresh request would; anyone already
            // waiting on this claim gets the stored replay or an exceptional result.
            inFlight.remove(storeKey, claimed);
            if (requestHash.equals(stored.get().requestHash())) {
                claimed.done().complete(stored.get());
            } else {
                claimed.done().completeExceptionally(new IllegalStateException("key reused"));
            }
            before(ctx);
            return;
        }

        ctx.attribute(ATTR_STORE_KEY, storeKey);
        ctx.attribute(ATTR_REQUEST_HASH, requestHash);
    }

    public void after(Context ctx) {
        String storeKey = ctx.attribute(ATTR_STORE_KEY);
        if (storeKey == null) {
            return;
        }
        String requestHash = ctx.attribute(ATTR_REQUEST_HASH);
        // Looked up by key rather than carried from before; when absent no waiter can exist.
        InFlight flight = inFlight.get(storeKey);
        try {
            Replay replay = capture(ctx, requestHash);
            // For example, 201 is stored and replayed to later retries, while 500 is not stored,
            // so a retry runs the handler again, though current waiters still receive the 500.
            if (isSuccess(ctx.statusCode())) {
                store.put(storeKey, IdempotencyEntry.forSuccess(replay.toStoreMap(), storeKey), ttl);
            }
            if (flight != null) {
                flight.done().complete(replay);
            }
        } catch (RuntimeException e) {
            if (flight != null) {
                flight.done().completeExceptionally(e);
            }
            // Waiters are completed before rethrowing so they stop blocking at once instead of
            // timing out.
            throw e;
        } finally {
            if (flight != null) {
                inFlight.remove(storeKey, flight);
            }
        }
    }

    private void awaitInFlight(Context ctx, InFlight existing) {
        try {
            // Blocks the request thread for up to inFlightWait, 30 seconds by default.
            Replay replay = existing.done().get(inFlightWait.toMillis(), TimeUnit.MILLISECONDS);
            writeReplay(ctx, replay);
        } catch (TimeoutException e) {
            reject(ctx, HttpStatus.CONFLICT, CODE_IN_FLIGHT,
                    "Idempotency-Key is already in flight");
        } catch (Exception e) {
            logger.warn("In-flight idempotency wait failed: path={} method={}",
                    ctx.path(), ctx.method(), e);
            reject(ctx, HttpStatus.CONFLICT, CODE_IN_FLIGHT,
                    "Idempotency-Key is already in flight");
        }
    }

    private Optional<Replay> loadReplay(String storeKey) {
        return store.get(storeKey).flatMap(IdempotencyFilter::fromEntry);
    }

    private static Optional<Replay> fromEntry(IdempotencyEntry entry) {
        // Entries without the expected shape count as a miss, so the handler runs again and a 2xx
        // overwrites them.
        if (!entry.isSuccess() || entry.result().isEmpty()) {
            return Optional.empty();
        }
        Object raw = entry.result().get();
        if (!(raw instanceof Map<?, ?> map)) {
            return Optional.empty();
        }
        Object status = map.get("status");
        Object requestHash = map.get("requestHash");
        if (!(status instanceof Number number) || !(requestHash instanceof String hash)) {
            return Optional.empty();
        }
        Object contentType = map.get("contentType");
        Object body = map.get("body");
        return Optional.of(new Replay(number.intValue(),
                contentType instanceof String ct ? ct : null,
                body instanceof String text ? text : "",
                hash));
    }

    private static Replay capture(Context ctx, String requestHash) {
        String body = ctx.result();
        // A null result is kept as an empty string, so the replayed body is never null.
        return new Replay(ctx.statusCode(), ctx.contentType(), body == null ? "" : body, requestHash);
    }

    private static void writeReplay(Context ctx, Replay replay) {
        ctx.status(replay.status());
        // toStoreMap saves a null content type as an empty string, so a stored replay then leaves
        // the content type unset here.
        if (replay.contentType() != null && !replay.contentType().isBlank()) {
            ctx.contentType(replay.contentType());
        }
        ctx.result(replay.body());
        ctx.skipRemainingHandlers();
    }

    private static void reject(Context ctx, HttpStatus status, String code, String error) {
        ctx.status(status).json(Map.of("error", error, "code", code));
        ctx.skipRemainingHandlers();
    }

    private static String storeKey(Context ctx, String rawKey) {
        String authorization = ctx.header("Authorization");
        String scope = authorization == null || authorization.isBlank()
                ? LOOPBACK_SCOPE : authorization;
        // Newline separators keep the parts apart before hashing into a fixed-length key.
        return sha256(scope + "\n" + ctx.method().name() + "\n" + ctx.path() + "\n" + rawKey);
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Yields 64 lowercase hex characters for any input, including an empty body.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    private static Duration requirePositive(Duration duration, String name) {
        Objects.requireNonNull(duration, name);
        // Zero is rejected too, since a zero wait or TTL would make every duplicate time out or
        // every entry expire at once.
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive: " + duration);
        }
        return duration;
    }

    private record InFlight(String requestHash, CompletableFuture<Replay> done) {
    }

    private record Replay(int status, String contentType, String body, String requestHash) {

        /**
         * Keys written here are the ones fromEntry reads back; status must stay a Number and
         * requestHash a String for a replay to load.
         */
        Map<String, Object> toStoreMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("status", status);
            map.put("contentType", contentType == null ? "" : contentType);
            map.put("body", body);
            map.put("requestHash", requestHash);
            return map;
        }
    }
}
