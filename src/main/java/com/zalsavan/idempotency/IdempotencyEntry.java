package com.zalsavan.idempotency;

import java.util.Optional;

/** The stored outcome of a request made under an idempotency key. */
public final class IdempotencyEntry {

    private final String key;
    private final boolean success;
    private final Object result;

    private IdempotencyEntry(String key, boolean success, Object result) {
        this.key = key;
        this.success = success;
        this.result = result;
    }

    /** An entry recording that the request under {@code key} succeeded with {@code result}. */
    public static IdempotencyEntry forSuccess(Object result, String key) {
        return new IdempotencyEntry(key, true, result);
    }

    public String key() {
        return key;
    }

    public boolean isSuccess() {
        return success;
    }

    public Optional<Object> result() {
        return Optional.ofNullable(result);
    }
}
