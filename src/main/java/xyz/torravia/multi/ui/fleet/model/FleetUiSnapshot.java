/*
 * Carries everything the fleet window draws in one frame: the route, the pools and their seats,
 * the open pool and hero slot, alerts, the device-link state, onboarding counts and a clock
 * string. It is handed to FleetRootStage.publish and read once per draw. Pool, Seat, Link and
 * Onboarding are nested value classes with public final fields.
 */
package xyz.torravia.multi.ui.fleet.model;

import java.util.List;

import xyz.torravia.multi.control.AlertEvent;
import xyz.torravia.multi.control.LoginState;

/** The fleet window's immutable view model. */
public final class FleetUiSnapshot {
    public final FleetRoute route;
    public final List<Pool> pools;
    /** The pool on screen in {@link FleetRoute#POOL}, or null. */
    public final String openPoolId;
    /** The hero shown in the pool view, 0 when none is shown. */
    public final int heroSlot;
    public final List<AlertEvent> alerts;
    public final Link link;
    public final Onboarding onboarding;
    /** The wall clock at build time, for the sidebar. */
    public final String clock;

    public FleetUiSnapshot(FleetRoute route, List<Pool> pools, String openPoolId, int heroSlot,
                           List<AlertEvent> alerts, Link link, Onboarding onboarding, String clock) {
        // Each list is stored as passed, without a copy, so the snapshot stays unchanged only
        // while its builder leaves those lists alone.
        this.route = route;
        this.pools = pools;
        this.openPoolId = openPoolId;
        this.heroSlot = heroSlot;
        this.alerts = alerts;
        this.link = link;
        this.onboarding = onboarding;
        this.clock = clock;
    }

    public static final class Pool {
        public final String id;
        public final List<Seat> seats;
        /**
         * Supplied by the builder rather than counted here; the stage shows it as
         * inGame/seats.size().
         */
        public final int inGame;

        public Pool(String id, List<Seat> seats, int inGame) {
            this.id = id;
            this.seats = seats;
            this.inGame = inGame;
        }
    }

    /** A pool seat; {@code account} is null when its slot has none, {@code state} null while it is closed. */
    public static final class Seat {
        public final String account;
        public final int slot;
        public final LoginState state;
        public final String character;
        /**
         * Shown only next to a non-empty character name.
         */
        public final int level;

        public Seat(String account, int slot, LoginState state, String character, int level) {
            this.account = account;
            this.slot = slot;
            this.state = state;
            this.character = character;
            this.level = level;
        }
    }

    /** The device link: the linked account (or null), and the modal's code and URL while a link is under way. */
    public static final class Link {
        public final String account;
        /**
         * While true, the stage masks hover on everything behind the link panel and draws that
         * panel.
         */
        public final boolean modalOpen;
        public final String code;
        public final String url;
        public final String status;

        public Link(String account, boolean modalOpen, String code, String url, String status) {
            this.account = account;
            this.modalOpen = modalOpen;
            this.code = code;
            this.url = url;
            this.status = status;
        }
    }

    public static final class Onboarding {
        public final boolean linked;
        public final int accounts;

        public Onboarding(boolean linked, int accounts) {
            this.linked = linked;
            this.accounts = accounts;
        }
    }
}
