package com.zalsavan.accountability;

import java.time.Instant;
import java.util.Map;

/**
 * One tool call an agent made or was refused, as reported to a {@link LiabilitySink}.
 *
 * @param agentId     the agent
 * @param principalId the agent's principal id, or null when it has none
 * @param tool        the tool name
 * @param arguments   the call's arguments
 * @param outcome     {@code succeeded}, {@code failed}, {@code refused} or {@code out_of_scope}
 * @param latencyMs   run time of the tool, 0 when it did not run
 * @param at          when the call ended
 */
public record LiabilityRecord(String agentId, String principalId, String tool,
                              Map<String, Object> arguments, String outcome, long latencyMs,
                              Instant at) {}
