/*
 * The fleet window's shared colour constants, given as RGBA components from 0 to 1.
 */
package xyz.torravia.multi.ui.fleet.style;

import com.badlogic.gdx.graphics.Color;

/** The fleet window's colours. */
public final class FleetTokens {
    public static final Color GROUND = new Color(0.08f, 0.09f, 0.11f, 1f);
    public static final Color PANEL = new Color(0.13f, 0.14f, 0.17f, 1f);
    public static final Color BUTTON = new Color(0.20f, 0.22f, 0.27f, 1f);
    /**
     * The sidebar also uses this for the active route button and the link button.
     */
    public static final Color ACCENT = new Color(0.16f, 0.42f, 0.70f, 1f);
    public static final Color INK = new Color(0.92f, 0.93f, 0.95f, 1f);
    public static final Color MUTED = new Color(0.58f, 0.61f, 0.67f, 1f);
    public static final Color OK = new Color(0.30f, 0.72f, 0.42f, 1f);
    public static final Color WARN = new Color(0.90f, 0.65f, 0.20f, 1f);
    public static final Color DANGER = new Color(0.85f, 0.28f, 0.27f, 1f);
    /**
     * Black at 60% opacity, so whatever lies beneath stays visible but dimmed.
     */
    public static final Color SCRIM = new Color(0f, 0f, 0f, 0.6f);
}
