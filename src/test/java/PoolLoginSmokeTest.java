/*
 * Sets up a six-account fleet in a temporary data directory, selects the fleet edition and a
 * pool-login smoke run for pool p1 through system properties, and runs the desktop launcher's main
 * to completion. It then checks this run's log for the smoke pass line.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoolLoginSmokeTest {
    @TempDir Path dataDir;

    @Test
    void poolLoginBringsEveryAccountOfThePoolInGame() throws Exception {
        Path fleet = Files.createDirectories(dataDir.resolve("fleet"));
        // Pool p1 is expected to cover these six accounts, hence the 6/6 in the final assertion.
        Files.writeString(fleet.resolve("accounts.properties"), "accounts=a1,a2,a3,a4,a5,a6");
        // Every account gets a vault entry, so no login in the pool goes without a password.
        Files.writeString(fleet.resolve("vault.properties"), "a1=x\na2=x\na3=x\na4=x\na5=x\na6=x");
        // These go into the JVM-wide properties and stay set for any later test in the same JVM.
        System.getProperties().putAll(Map.of("nso.dataDir", dataDir.toString(), "nso.edition", "fleet36",
                "nso.sessions", "36", "nso.fleetUi", "true", "nso.smoke.poolLogin", "p1"));
        DesktopLauncher.main(new String[0]);
        // This run's log (under dataDir/logs), read byte for byte: its charset is the console's.
        String text = Files.readString(DesktopRunLog.currentLog(), StandardCharsets.ISO_8859_1);
        // The whole log is the failure message, so a failing run prints what the launcher wrote.
        assertTrue(text.contains("[POOL-SMOKE] PASS! All 6/6 accounts in pool p1 reached IN_GAME"), text);
    }
}
