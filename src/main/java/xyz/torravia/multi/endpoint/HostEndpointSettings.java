/*
 * Captures the environment, data folder and web base from system properties at the moment
 * current() runs, and derives the data folder path and a trimmed web base from them. Later
 * property changes take effect only through a new current().
 */
package xyz.torravia.multi.endpoint;

import java.nio.file.Path;

/** Where this host runs: the environment ({@code nso.env}), its data folder ({@code nso.dataDir}) and the web
 * base ({@code nso.webBase}), read from the system properties. */
public final class HostEndpointSettings {
    private final String environment;
    private final String dataDir;
    private final String webBase;

    private HostEndpointSettings(String environment, String dataDir, String webBase) {
        this.environment = environment;
        this.dataDir = dataDir;
        this.webBase = webBase;
    }

    public static HostEndpointSettings current() {
        // A blank nso.env counts as production, just like an unset one.
        String env = System.getProperty("nso.env", "production").trim();
        return new HostEndpointSettings(env.isEmpty() ? "production" : env,
                System.getProperty("nso.dataDir"), System.getProperty("nso.webBase"));
    }

    public String environment() {
        return environment;
    }

    public boolean isStaging() {
        return "staging".equalsIgnoreCase(environment);
    }

    /** {@code nso.dataDir} when set, else a folder under {@code home}; staging keeps its own. */
    public Path resolveDataDir(Path home) {
        if (dataDir != null && !dataDir.isBlank()) return Path.of(dataDir.trim());
        // With home /home/u and nso.env set to staging in any letter case, this gives
        // /home/u/.nso-classic-staging.
        return home.resolve(isStaging() ? ".nso-classic-staging" : ".nso-classic");
    }

    /** {@code nso.webBase} without a trailing slash when set, else {@code fallback}. */
    public String webBase(String fallback) {
        if (webBase == null || webBase.isBlank()) return fallback;
        String base = webBase.trim();
        // Only one trailing slash is cut, so a base ending in two slashes keeps one.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
