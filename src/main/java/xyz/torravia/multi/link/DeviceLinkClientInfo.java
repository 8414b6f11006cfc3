/*
 * Carries the client's platform, OS and app version for a link request; desktop() fixes the
 * platform to "desktop".
 */
package xyz.torravia.multi.link;

/** Sent with the link request. */
public record DeviceLinkClientInfo(String platform, String os, String appVersion) {
    public static DeviceLinkClientInfo desktop(String os, String appVersion) {
        return new DeviceLinkClientInfo("desktop", os, appVersion);
    }
}
