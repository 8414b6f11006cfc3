/*
 * Reads the edition from a system property, trimmed, with a blank value falling back to classic.
 * It builds each slot's game as a StandInSession numbered by its slot.
 */
package xyz.torravia.multi;

import xyz.torravia.universes.StandInSession;

/** The game edition this host runs, and the game for a slot. */
public final class Universes {
    private Universes() {
    }

    /** {@code nso.edition}: {@code classic} by default, {@code fleet36} for the 36-seat fleet. */
    public static String edition() {
        String edition = System.getProperty("nso.edition", "classic").trim();
        return edition.isEmpty() ? "classic" : edition;
    }

    public static NsoSession create(int slot) {
        return new StandInSession(slot);
    }
}
