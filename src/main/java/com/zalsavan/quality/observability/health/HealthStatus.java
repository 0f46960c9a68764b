package com.zalsavan.quality.observability.health;

/** Health of a component or of the whole process, from best to worst. */
public enum HealthStatus {
    /** Working normally. */
    UP,
    /** Working, with reduced capacity or a failing optional part. */
    DEGRADED,
    /** Not working. */
    DOWN;

    /** True when the component can still serve requests. */
    public boolean isOperational() {
        return this != DOWN;
    }
}
