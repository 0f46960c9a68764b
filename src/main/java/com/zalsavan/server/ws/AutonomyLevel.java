package com.zalsavan.server.ws;

import com.zalsavan.server.tools.ToolRisk;

// ── Autonomy Levels ─────────────────────────────────────────────────────────────
/** Controls when human approval is required before executing tools. */
public enum AutonomyLevel {
    /** Ask only for high+ risk actions (same rule as SUPERVISED). */
    FULL_AUTO,
    /** Ask only for high+ risk actions. */
    SUPERVISED,
    /** Ask for medium+ risk actions. */
    CAUTIOUS,
    /** Ask for EVERY tool call, including low-risk reads. */
    MANUAL;

    /**
     * Matches on the label text, so a label other than low, high or critical needs approval under
     * CAUTIOUS but not under FULL_AUTO or SUPERVISED. A null risk throws.
     */
    public boolean requiresApproval(ToolRisk risk) {
        return switch (this) {
            case FULL_AUTO -> "high".equals(risk.label()) || "critical".equals(risk.label());
            case SUPERVISED -> "high".equals(risk.label()) || "critical".equals(risk.label());
            case CAUTIOUS -> !"low".equals(risk.label());
            case MANUAL -> true;
        };
    }
}
