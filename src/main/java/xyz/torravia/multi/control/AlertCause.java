/*
 * The two reasons the fleet control plane raises a slot alert.
 */
package xyz.torravia.multi.control;

public enum AlertCause { DISCONNECTED, LOGIN_FAILED }
