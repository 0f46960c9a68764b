package com.zalsavan.server.tools;

/**
 * Risk of a tool call, shown to the user as a label ("low", "medium", "high", "critical") and
 * used by the autonomy level to decide whether the call needs approval.
 */
public enum ToolRisk {
    /** Only reads. */
    READ_ONLY("low"),
    /** Creates or changes files. */
    WRITE("medium"),
    /** Removes or overwrites data. */
    DESTRUCTIVE("high"),
    /** Runs as another user; rejected at every autonomy level. */
    PRIVILEGE_ESCALATION("critical", true),
    /** Not recognised, or not safely parsed. */
    UNKNOWN("medium");

    private final String label;
    private final boolean rejected;

    ToolRisk(String label) {
        this(label, false);
    }

    ToolRisk(String label, boolean rejected) {
        this.label = label;
        this.rejected = rejected;
    }

    /** The label sent to clients and matched by the autonomy level. */
    public String label() {
        return label;
    }

    /** True if calls of this risk are refused without asking. */
    public boolean isRejected() {
        return rejected;
    }
}
