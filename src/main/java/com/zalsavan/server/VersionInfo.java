package com.zalsavan.server;

/** The server's version, reported by {@code /health} and {@code /api/info}. */
public final class VersionInfo {

    /** Kept equal to the project version in pom.xml. */
    public static final String VERSION = "0.1.0";

    private VersionInfo() {}
}
