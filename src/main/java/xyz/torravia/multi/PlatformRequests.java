/*
 * Opens a link through AWT's desktop browse action. When that is unsupported or throws, it falls
 * back to the platform's own opener command, chosen from os.name.
 */
package xyz.torravia.multi;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

/** Asks the operating system to open things for the user. */
public final class PlatformRequests {
    private PlatformRequests() {
    }

    /** Opens {@code url} in the system browser; false when nothing could. */
    public static boolean open(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return true;
            }
        } catch (Exception | Error e) {
            // AWT may be headless or missing a desktop; the OS command below still may work.
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String[] command = os.startsWith("windows") ? new String[]{"rundll32", "url.dll,FileProtocolHandler", url}
                : os.startsWith("mac") ? new String[]{"open", url}
                : new String[]{"xdg-open", url};
        try {
            // Blocks until the opener command exits; only exit code 0 counts as success, and a
            // command that fails to start returns false.
            return new ProcessBuilder(command).start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
