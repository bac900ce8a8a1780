package com.aldenor.orpheodroidmodel.tourml;

/**
 * Links a stop to one of its next stops; lower priorities come first.
 */
public class Connection {

    private final String srcId;
    private final String destId;
    private final int priority;

    public Connection(String srcId, String destId, int priority) {
        this.srcId = srcId;
        this.destId = destId;
        // 0 when the Connection element has no priority attribute.
        this.priority = priority;
    }

    public String getSrcId() {
        return srcId;
    }

    public String getDestId() {
        return destId;
    }

    public int getPriority() {
        return priority;
    }
}
