/*
 * Two pure checks on a snapshot. The window starts on onboarding only when there is no link and no
 * accounts. The hero game gets input only when every listed condition holds.
 */
package xyz.torravia.multi.ui.host;

import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;

/** Which screen the fleet window starts on, and when the hero game may take input. */
public final class FleetHostPolicy {
    public static boolean startsOnOnboarding(FleetUiSnapshot.Onboarding onboarding) {
        return !onboarding.linked && onboarding.accounts == 0;
    }

    public static boolean allowsGameInput(FleetUiSnapshot snapshot, int hero, boolean heroOpen) {
        // The snapshot's heroSlot is nonzero only on the pool screen with the hero in the open
        // pool, so a match also means that screen is showing.
        return snapshot != null && heroOpen && hero > 0 && hero == snapshot.heroSlot && !snapshot.link.modalOpen;
    }
}
