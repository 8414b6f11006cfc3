/*
 * A slot's login state, character name and fps for the board; CLOSED is OFFLINE, with no name and
 * 0 fps.
 */
package xyz.torravia.multi;

import xyz.torravia.multi.control.LoginState;

/** One slot's status for the instance manager board. */
public record SessionStatus(LoginState loginState, String characterName, int fps) {
    public static final SessionStatus CLOSED = new SessionStatus(LoginState.OFFLINE, "", 0);
}
