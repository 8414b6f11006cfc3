/*
 * Works out the time budget for stepping background sessions from the display refresh rate, and
 * treats a missing rate as 60 Hz.
 */
package xyz.torravia.multi.kernel;

/** The display rate and the share of one frame the kernel may spend stepping background sessions. */
public final class RenderCadence {
    /** Half of one frame at the display's rate, in nanoseconds. */
    public static long budgetForDisplay(String os, int refreshHz) {
        // At 144 Hz this is 1_000_000_000 / 144 = 6_944_444 ns per frame, halved to 3_472_222 ns.
        // At the 60 Hz fallback it is 16_666_666 / 2 = 8_333_333 ns.
        return 1_000_000_000L / vsyncRate(os, refreshHz) / 2;
    }

    /** The reported rate; 60 when the display reports none. */
    public static int vsyncRate(String os, int refreshHz) {
        return refreshHz > 0 ? refreshHz : 60;
    }
}
