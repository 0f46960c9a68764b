/*
 * Checks every autonomy level against every tool risk, using a table of the risks each level must
 * ask approval for.
 */
package com.zalsavan.server.ws;

import static com.zalsavan.server.tools.ToolRisk.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.server.tools.ToolRisk;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class AutonomyLevelTest {

    @Test
    void approvalMatrix() {
        Map<AutonomyLevel, Set<ToolRisk>> asksFor = Map.of(
                AutonomyLevel.FULL_AUTO, EnumSet.of(DESTRUCTIVE, PRIVILEGE_ESCALATION),
                AutonomyLevel.SUPERVISED, EnumSet.of(DESTRUCTIVE, PRIVILEGE_ESCALATION),
                AutonomyLevel.CAUTIOUS, EnumSet.complementOf(EnumSet.of(READ_ONLY)),
                AutonomyLevel.MANUAL, EnumSet.allOf(ToolRisk.class));
        // Fails if a level is missing from the table, so any new level must be given its row here.
        assertEquals(AutonomyLevel.values().length, asksFor.size());
        for (AutonomyLevel level : AutonomyLevel.values()) {
            for (ToolRisk risk : ToolRisk.values()) {
                // The message names the level, the risk and its label, so a failing cell can be
                // identified.
                assertEquals(asksFor.get(level).contains(risk), level.requiresApproval(risk),
                        level + " / " + risk + " (" + risk.label() + ")");
            }
        }
    }
}
