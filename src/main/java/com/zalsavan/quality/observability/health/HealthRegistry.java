package com.zalsavan.quality.observability.health;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registry of component health checks. The overall status is the worst component status, UP when
 * no component is registered.
 */
public final class HealthRegistry {

    private static final HealthRegistry INSTANCE = new HealthRegistry();

    private final Map<String, Supplier<HealthStatus>> checks = new ConcurrentHashMap<>();

    /** The process-wide registry. */
    public static HealthRegistry getInstance() {
        return INSTANCE;
    }

    /** Registers (or replaces) the health check of a component. */
    public void register(String component, Supplier<HealthStatus> check) {
        checks.put(component, check);
    }

    /** The overall status. */
    public HealthStatus getQuickStatus() {
        HealthStatus worst = HealthStatus.UP;
        for (Supplier<HealthStatus> check : checks.values()) {
            HealthStatus status = check.get();
            if (status.compareTo(worst) > 0) {
                worst = status;
            }
        }
        return worst;
    }

    /** A new mutable map: the overall {@code status} and each component's status. */
    public Map<String, Object> getHealthSummary() {
        Map<String, Object> components = new LinkedHashMap<>();
        checks.forEach((name, check) -> components.put(name, check.get().name()));
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("status", getQuickStatus().name());
        summary.put("components", components);
        return summary;
    }
}
