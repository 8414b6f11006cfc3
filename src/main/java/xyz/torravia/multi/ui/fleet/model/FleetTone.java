/*
 * Severity of a log row, used by ordinal to pick colours.
 */
package xyz.torravia.multi.ui.fleet.model;

public enum FleetTone { INFO, WARN, DANGER }
