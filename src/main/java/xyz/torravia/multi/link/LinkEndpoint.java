/*
 * Holds the web base that link requests are built on; production() gives the public site's base.
 */
package xyz.torravia.multi.link;

public record LinkEndpoint(String webBase) {
    public static LinkEndpoint production() {
        return new LinkEndpoint("https://torravia.xyz");
    }
}
