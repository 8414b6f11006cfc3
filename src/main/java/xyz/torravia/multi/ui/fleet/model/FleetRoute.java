/*
 * Screens of the fleet window; navigation hit boxes carry their ordinals.
 */
package xyz.torravia.multi.ui.fleet.model;

public enum FleetRoute { ONBOARDING, ROSTER, POOL, LOGS }
