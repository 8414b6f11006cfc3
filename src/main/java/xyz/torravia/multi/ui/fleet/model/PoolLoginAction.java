/*
 * Pool button choice, carried as ordinal 0 or 1.
 */
package xyz.torravia.multi.ui.fleet.model;

public enum PoolLoginAction { LOGIN, LOGOUT }
