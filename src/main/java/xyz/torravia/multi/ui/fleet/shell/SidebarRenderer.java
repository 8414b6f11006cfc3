/*
 * Draws the fleet window's left column each frame from a snapshot and registers a hit box for
 * every button. Clicks therefore resolve to NAV with the route's ordinal, or to LINK,
 * EXPORT_DIAGNOSTICS or COPY_TRACE_ID. Any thread can post a footer message with an expiry time,
 * and it is drawn until then.
 */
package xyz.torravia.multi.ui.fleet.shell;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import xyz.torravia.multi.ui.InstanceFonts;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;
import xyz.torravia.multi.ui.fleet.widgets.FleetCanvas;

import static xyz.torravia.multi.ui.fleet.style.FleetTokens.*;

/** The fleet window's left column: routes, link state, diagnostics, clock and footer status. */
public final class SidebarRenderer {
    public static final float WIDTH = 200f;
    // Hit kinds of its buttons; a route's intArg is its ordinal.
    public static final int NAV = 1, LINK = 6, EXPORT_DIAGNOSTICS = 190, COPY_TRACE_ID = 191;
    private static final String[] ROUTES = {"Bắt đầu", "Danh sách", "Nhóm", "Nhật ký"};
    private static final Color HOT = new Color();
    private static volatile String footer;
    private static volatile long footerUntilMs;

    public static void showFooterStatus(String text, long untilMs) {
        // The deadline is written before the text, so a drawer that reads the new text through the
        // volatile also sees its deadline.
        footerUntilMs = untilMs;
        footer = text;
    }

    /** Draws the sidebar; (mx, my) is the pointer for the hover highlight. */
    public static void draw(FleetCanvas c, InstanceFonts f, FleetUiSnapshot s, float h, float mx, float my) {
        float w = WIDTH - 24;
        c.fill(0, 0, WIDTH, h, PANEL);
        c.text(f.title(), "Quản lý đội", 16, h - 20, w, INK);
        for (int i = 0; i < ROUTES.length; i++) {
            // Route buttons step down 44 points and are 36 tall, leaving an 8-point gap; with h =
            // 720 they sit at y 620, 576, 532 and 488. Button i is highlighted and clicks as NAV
            // i, so ROUTES must stay in FleetRoute ordinal order.
            Color fill = s.route.ordinal() == i ? ACCENT : BUTTON;
            button(c, f.body(), ROUTES[i], 12, h - 100 - 44 * i, w, 36, fill, mx, my, NAV, i, null);
        }
        if (s.link.account != null) {
            c.text(f.small(), "Đã liên kết: " + s.link.account, 16, 160, w, OK);
        } else {
            button(c, f.body(), "Liên kết thiết bị", 12, 136, w, 34, ACCENT, mx, my, LINK, 0, null);
        }
        button(c, f.body(), "Xuất ZIP chẩn đoán", 12, 96, w, 34, BUTTON, mx, my, EXPORT_DIAGNOSTICS, 0, null);
        button(c, f.body(), "Chép mã vết", 12, 56, w, 34, BUTTON, mx, my, COPY_TRACE_ID, 0, null);
        c.text(f.small(), s.clock, 16, 46, w, MUTED);
        String text = footer;
        // The deadline is in wall-clock epoch milliseconds. After it passes, the text stays stored
        // but is no longer drawn.
        if (text != null && System.currentTimeMillis() < footerUntilMs) {
            c.text(f.small(), text, 16, 26, w, INK);
        }
    }

    /** A button that lightens while the pointer is over it. */
    public static void button(FleetCanvas c, BitmapFont font, String label, float x, float y, float w, float h,
                              Color fill, float mx, float my, int kind, int intArg, String strArg) {
        boolean hot = FleetCanvas.contains(x, y, w, h, mx, my);
        // HOT is one shared scratch colour, reset from fill for each hovered button and moved 15%
        // toward white; for example, BUTTON's 0.20 red becomes 0.32.
        c.button(font, label, x, y, w, h, hot ? HOT.set(fill).lerp(Color.WHITE, 0.15f) : fill, INK,
                kind, intArg, strArg);
    }
}
