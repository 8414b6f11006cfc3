/*
 * A slot's login progress, as sessions report it and the fleet tracks it.
 */
package xyz.torravia.multi.control;

public enum LoginState { OFFLINE, LOGGING_IN, IN_GAME, FAILED }
