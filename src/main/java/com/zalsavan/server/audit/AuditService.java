package com.zalsavan.server.audit;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * In-memory audit log for tool calls.
 * Stores the last 500 entries.
 */
public final class AuditService {

    static final int MAX_ENTRIES = 500;

    private final ConcurrentLinkedDeque<AuditEntry> entries = new ConcurrentLinkedDeque<>();

    /**
     * Records an audit entry. Evicts oldest entries when cap is exceeded.
     */
    public void record(AuditEntry entry) {
        // The cap is enforced after insertion, so under concurrent record calls the deque can
        // briefly hold more than 500 entries until a loop drains it.
        entries.addLast(entry);
        while (entries.size() > MAX_ENTRIES) {
            entries.pollFirst();
        }
    }

    /**
     * Returns an immutable snapshot of all audit entries.
     */
    public List<AuditEntry> getEntries() {
        return List.copyOf(entries);
    }

    /**
     * Returns the last {@code limit} entries.
     */
    public List<AuditEntry> getEntries(int limit) {
        // A single copy means the bound check and subList see the same snapshot. A limit of 0
        // returns an empty list; a limit at or above the size returns everything.
        List<AuditEntry> all = List.copyOf(entries);
        if (limit >= all.size()) {
            return all;
        }
        return all.subList(all.size() - limit, all.size());
    }

    /**
     * Clears all entries.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Returns the current number of entries.
     */
    public int size() {
        return entries.size();
    }

    /**
     * An audit log entry for a single tool invocation.
     */
    public record AuditEntry(
            String toolCallId,
            String agentId,
            String tool,
            String risk,
            String decision,
            long timestamp,
            String summary
    ) {}
}
