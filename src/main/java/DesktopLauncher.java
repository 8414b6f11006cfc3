import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.nio.file.Path;

import xyz.torravia.multi.Universes;
import xyz.torravia.multi.endpoint.HostEndpointSettings;

/** The desktop host's start: {@code -Dnso.sessions=N} games in one window, {@code -Dnso.fleetUi=true} for the
 * fleet operator window. */
public final class DesktopLauncher {
    private DesktopLauncher() {
    }

    /**
     * Starts the run log first so that the crash scan and all later output land in this run's
     * file. It then builds the session manager over the data folder's rms directory and hands its
     * listener and window listener to the window.
     */
    public static void main(String[] args) {
        // Without nso.sessions, one slot runs.
        int sessionCount = Integer.getInteger("nso.sessions", 1);
        DesktopRunLog.start(DesktopRunLog.defaultLogDir(), Universes.edition(), sessionCount);
        NativeCrashScanner.startInBackground(DesktopRunLog.logDir(), DesktopRunLog.currentLog());
        Path dataDir = HostEndpointSettings.current().resolveDataDir(Path.of(System.getProperty("user.home")));
        DesktopSessionManager manager = new DesktopSessionManager(sessionCount, dataDir.resolve("rms"));
        // Fleet UI is switched on before the window config asks the manager for its title and
        // listeners.
        if (Boolean.getBoolean("nso.fleetUi")) manager.enableFleetUi();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(manager.windowTitle(1));
        config.setWindowListener(manager.initialWindowListener());
        config.setWindowedMode(1280, 720);
        // Alert beeps go through javax.sound; the window needs no OpenAL device.
        config.disableAudio(true);
        // The lwjgl3 backend's constructor runs the window loop, so main stays in this call while
        // the window is open.
        new Lwjgl3Application(manager.buildInitialListener(), config);
    }
}
